/*
 * Lays out the help dialog's scrollable body as a single top-aligned column of fixed headings,
 * paragraphs and tables. Only two inputs change the output: codeMode chooses the digit
 * quick-reference table, its heading label and its closing note, and expiryText is placed in the
 * version section unchanged. Digit patterns for the tables come from CwCore, so changes to the
 * code tables show up here without edits, except for the cut-number note written out by hand.
 */
package com.talveto.cwbroadcast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talveto.cwbroadcast.core.CwCore
import com.talveto.cwbroadcast.core.Version

/** 帮助对话框的正文：可滚动的说明段落与码表。 */
@Composable
fun HelpDialogContent(codeMode: String, expiryText: String) {
    // The scroll modifier comes before padding, so the 10 dp inset sits inside the scrolled
    // content and scrolls with it instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        P("把中文转成电报码播出来：点「打开 txt」载入文件，或直接粘贴。汉字发电码本的 4 位数字，英文按国际摩斯，标点只停顿不发码。接上 CW Key 后，主键会自动变成「发到电台」，把同样内容真实发出去。")
        P("应用名里的 BX0TST 是作者的呼号。")

        H2("一、这个软件做什么")
        P("两个页面：「中文电码」把中文自动转成汉字电码播出来；「标准码」把英文、数字和符号按国际标准摩斯直接播出来。也可以外接配套的实体 CW Key，把当前页的内容真实发到电台（自动收发切换）。")

        H2("二、发码规则（中文电码页）")
        // The first pair holds the column titles, and each later pair becomes one input-to-output
        // row.
        Table2(listOf(
            "输入" to "发出什么",
            "汉字" to "电码本的 4 位数字，按所选码制发；位与位之间 3 个单位、字与字之间 7 个单位（否则听不出汉字边界）",
            "阿拉伯数字" to "同样按所选码制发",
            "英文字母" to "国际摩斯（码制只管数字）",
            "标点 / 空格" to "不发码，只停顿 7 个单位（换行 14 个）",
            "电码本未收录" to "只停顿不发码，预检里会列出来",
        ))
        P("「标准码」页的规则不同：英文、数字与符号（. , ? / = : ; - _ ( ) + @ 等）全部按国际摩斯真实发码而不是停顿；数字恒为 5 元素标准码（不受标准码/短码选择影响 —— 那是中文电码页的事）；空格照旧是 7 单位词间隔。适合直接听 CQ、呼号、信号报告这类英文通联报文。")

        H2("三、两种码制")
        val hStd = CwCore.STD_HINT
        val hShort = CwCore.SHORT_HINT
        // This builds eleven rows: a title triple followed by digits 0 through 9. Each digit is
        // looked up by its string key in both hint maps, and a missing key becomes an empty cell
        // rather than an error.
        val rows: List<Triple<String, String, String>> =
            listOf(Triple("数字", "标准码", "短码（cut numbers）")) +
            (0..9).map { d -> Triple(d.toString(), hStd[d.toString()] ?: "", hShort[d.toString()] ?: "") }
        Table(rows)
        P("标准码一个汉字要发 4×5 = 20 个元素，偏长；短码比标准码短约三分之一，长文章建议用短码。3、4、5、6、7 两码同形。")

        H2("四、发送到电台（需要 BX0TST CW Key）")
        P("「发送到电台」是**唯一需要外接硬件**的功能：需要配套的实体 CW Key，它一头接手机、另一头接电台的电键插孔。用**手机转接线**（就是手机上接 U 盘用的那种小转接头）把 CW Key 接到手机，再把 CW Key 另一端插到电台的电键插座上。\n没接设备时软件照样能听播，只是发不出去，其余功能都不受影响。")
        P("1. 点「连接电台」，首次连接系统会弹窗授权（勾一下「默认用于该设备」，以后就不弹了）。\n2. 连上后主键会变成**发到电台**：点它就发出去，耳机照常出声，CW Key 按**同一份时序**通断电键，听到的和发出去的是同一个节奏。先等「起发延时」（默认 300 ms）再开始。\n3. 不想发射时勾上**仅本地试听**：即使连着电台也只走耳机（主键会显示「播报」）。\n4. 「起发延时」「发报延时」在「设置 → 发送参数」里：发报延时 = 电台比耳机晚多少，默认 0（完全对齐），一般不用动。\n5. 「停止」会同时停侧音并立刻松键，不会把电台压住。")
        P("连不上时，状态行会提示卡在哪一步，照着做即可：\n· 「未连接」→ 手机没发现 CW Key：换一根能传数据的线、换个转接头，或打开手机的 OTG 开关。\n· 「等授权…」→ 去看系统弹窗，点「确定」。\n· 「授权未通过」→ 再点一次「连接电台」并允许。\n· 「打不开设备」→ 拔插一次，关掉其它可能占用它的程序再试。\n· 插着设备仍显示「未连接」→ 确认用的是配套 CW Key；仍不行请联系售后。")
        P("发报与耳机用同一份时序、同一码制、同一速度，所以两者完全一致。平时不点发送就是纯听播，不受影响。")
        P("**热插拔**：待机或发送中把电台设备拔掉，软件会同步断开（状态变「已拔出」、正在发的报自动停下并松开电键，不会把电台压住）；**插回去会自动连上**，不用关软件重启。手动点「连接电台」也能随时重连。")

        H2("五、首页的快捷按钮")
        P("播报按钮下面那一排 4 个按钮是**快捷语句**（v0.2.29 起改了用法）：**点一下只是把这条语句装进上面的报文框**，不出声、不发报；要真正发出去，再按下面那颗主键（**播报** 或 **发到电台**）。")
        P("· **两个页面各有一套**（v0.2.20）：中文电码页 4 条、标准摩斯电码页 4 条，按钮显示的是当前页那一套，两套内容互不影响、各自保存（重开软件不会丢）。\n· **装填会替换报文框里的内容**：原来写的东西不再保留，所以顺手改一句（比如临时加个呼号）就趁装好还没按主键的时候改。\n· 装好后底部会提示「已载入「XXX」（N 字），点「播报」开始」，以那句提示为准；按主键才开始出声或发射。\n· 语句内容与按钮名称在「设置 → 快捷语句」里编辑 —— 「中文电码页」和「标准摩斯电码页」各有一张卡（名称最多 4 字），没填名称时显示「快捷1」…「快捷4」。\n· 正在播报或发送时点快捷按钮：会**先停下**（发送中同时松开电键），原报文的播放位置会记下来，播报卡片上出现「回到原报文接着播」，一点就回到原来的位置继续。")

        H2("六、主键、暂停与继续")
        P("播报与发送到电台共用**一颗主键 + 一个停止**（v0.2.16 起）：\n· 没连设备 → 主键显示**播报**（只耳机）；连上设备 → 显示**发到电台**；勾了「仅本地试听」则始终是**播报**。\n· 运行中同一颗键变成**暂停**，点一下停下但保留位置；再点会显示**继续播报 / 继续发送**，从断点接上。\n· **停止**：彻底结束、位置清零；发送时会同时松开电键。")
        P("发送中暂停要特别注意：电台不能一直压着，所以暂停会**立刻松键**；续发从**完整字符的起点**重发（绝不发半个「划」，代价最多重复一个字），并重新走一次「起发延时」。")
        P("什么时候会自动停下：\n· **点快捷按钮**（v0.2.29 起它只装填不发报）：正在播报/发送时点一下，会先停下并松开电键，原报文位置记下来，可用「回到原报文接着播」返回。\n· **按直键**：正在播报或发送时按住直键，会先把那一路停掉再接管。")
        P("**静音（v0.2.17 起实时生效）**：勾上立刻没声，但播报进度照走、发送时刻表照发 —— 耳机静了，电台该发的点划一个不少。取消勾选立刻恢复，**不需要重新播报**。")

        H2("七、直键（手键）")
        P("页面底部那根**整行宽**的按钮就是直键：**按住发报、松开即停**，按下时变红。\n· **直键不出侧音**，只把 KEY 线通断送到电台 —— 耳机是安静的，\n  自己发得准不准，靠电台的侧音或外接监听判断。\n· **必须先连接电台**：没连设备时按钮是灰的、按不动（没有可发射的通道）。\n· 不受「仅本地试听」影响：那个开关是用来拦播报误上电波的，\n  直键是按住才发的主动动作，勾着试听照样发射。\n· 按着直键时若正在播报或发送，会先把那一路停掉，免得两套键控打架。\n· 切后台、锁屏、来电时会自动松键，不会一直占着频率；\n  发送途中的直键按下也会先停掉发送再接管。")

        // Only the exact string "standard" gets the standard label, so any other codeMode value,
        // including an unknown one, is labelled as short code.
        H2("八、数字码对照速查（当前：${if (codeMode == "standard") "标准码" else "短码"}）")
        val h = CwCore.hintTable(codeMode)
        // A digit missing from the selected table shows "?". The ten entries are then split into
        // groups of five, giving one line for 0–4 and one for 5–9, each indented and separated by
        // four spaces.
        val lines = (0..9).map { d -> "$d = ${h[d.toString()] ?: "?"}" }
        P(lines.chunked(5).joinToString("\n") { "    " + it.joinToString("    ") })
        // This uses the same "standard" test as the heading. The short-code patterns in this text
        // are typed in directly, so changing SHORT_HINT also requires changing this string by
        // hand.
        P(if (codeMode == "standard")
            "标准码：数字 5 个元素，一个汉字要发 4×5 = 20 个元素，偏长。"
        else
            "短码（cut numbers）：0=T 1=.- 2=..- 3=...-- 4=....- 5=..... 6=-.... 7=--... 8=-.. 9=-.；3、4、5、6、7 与标准码同形。比标准码短约三分之一，长文建议用短码。")

        H2("九、版本与有效期")
        // The version text, subtitle and caller-supplied expiry text each go on their own line in
        // this fixed order.
        P("${Version.fullVersion}\n${Version.subTitle}\n$expiryText\n官网：www.bx0tst.example")
        P("本软件可在官网下载最新版本。")
        P("测试版不支持把系统时间回调到上次运行之前继续使用。")

        H2("十、合规提示")
        P("发报请遵守所在地区的业余无线电管理规定，请勿在未授权频段发射。")
    }
}
