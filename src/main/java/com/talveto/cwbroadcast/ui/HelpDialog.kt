/*
 * Shows a help dialog whose body is built from small composables that mimic document elements:
 * headings, paragraphs with inline bold markup, and two- or three-column tables. HelpDialog places
 * HelpDialogContent in a height-capped Surface, and both dismissing and the confirm button call
 * onClose. P turns its text into styled text through boldMarkup. Table2 adapts pairs to Table by
 * adding an empty third cell, which Table reads as the two-column layout.
 */
package com.talveto.cwbroadcast.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HelpDialog(
    codeMode: String,
    expiryText: String,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("明白了") } },
        title = { Text("使用说明") },
        text = {
            Surface(
                modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.background,
            ) {
                HelpDialogContent(codeMode = codeMode, expiryText = expiryText)
            }
        },
    )
}

/* 文档 <h2>：加粗 + 主色，上下距离 */
@Composable
internal fun H2(s: String) {
    Text(
        s,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp, bottom = 3.dp),
    )
}

/* <p>：**x** 行内加粗 */
@Composable
internal fun P(s: String) {
    Text(
        boldMarkup(s),
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}

/**
 * Scans for paired "**" markers, appending the text between a pair in bold and dropping the
 * markers; for example "a **b** c" becomes plain "a ", bold "b", plain " c".
 */
private fun boldMarkup(s: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < s.length) {
        val open = s.indexOf("**", i)
        if (open < 0) { append(s.substring(i)); break }
        val close = s.indexOf("**", open + 2)
        // An opening "**" with no closing partner is kept literally, so the remainder, marker
        // included, stays plain text.
        if (close < 0) { append(s.substring(i)); break }
        append(s.substring(i, open))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(s.substring(open + 2, close))
        }
        // Resumes just past the closing marker, so the next search cannot reuse it as an opener.
        i = close + 2
    }
}

@Composable internal fun Table2(rows: List<Pair<String, String>>) =
    Table(rows.map { Triple(it.first, it.second, "") })

/* <table>：首行加粗；两列=3:7，三列=18/41/41 */
@Composable
internal fun Table(rows: List<Triple<String, String, String>>) {
    Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
        // Row index 0 is the header, drawn bold at 13sp; the other rows use 12sp normal weight.
        rows.forEachIndexed { i, r ->
            val isHead = i == 0
            // An empty third string selects the 30/70 two-column layout, so a three-column row
            // with an empty last cell also renders as two columns.
            val two = r.third.isEmpty()
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Cell(r.first, if (two) 0.30f else 0.18f, isHead)
                Cell(r.second, if (two) 0.70f else 0.41f, isHead)
                if (!two) Cell(r.third, 0.41f, isHead)
            }
        }
    }
}

@Composable
private fun RowScope.Cell(s: String, weight: Float, bold: Boolean) {
    // Weights are fractions of the row width, summing to 1 in both layouts.
    Text(
        s,
        modifier = Modifier.weight(weight).padding(end = 6.dp),
        fontSize = if (bold) 13.sp else 12.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        lineHeight = 18.sp,
    )
}
