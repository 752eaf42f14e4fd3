/*
 * Renders a selectable list of documents with a header, an empty-state message and an instruction
 * card. DocList holds the selected row index in remembered state, hands each Document to DocItem
 * with a selected flag, and passes the row's index back through onSelect when the row is tapped.
 * HelperItem builds the sign-up instruction text and is placed once before or after the rows,
 * according to helperFirst. Each Document supplies only its name for display.
 */
package ru.jalnezo.simed.edoc.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ru.jalnezo.simed.edoc.R
import ru.jalnezo.simed.edoc.entities.Document

/**
 * Draws one row: a file icon, the document name and a second line of fixed gray text that is the
 * same for every row. Tapping anywhere in the row hands the whole Document to onClick.
 */
@Composable
private fun DocItem(
    document: Document,
    selected: Boolean,
    onClick: (doc: Document) -> Unit
) {
    // The background comes before clickable and padding, so the highlight fills the padded area.
    // Padding comes after clickable, so the 16dp and 8dp margins are tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) Modifier.background(
                    MaterialTheme.colorScheme.secondary
                ) else Modifier
            )
            .clickable { onClick(document) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // A null contentDescription makes the icon decorative for accessibility services, and the
        // name text carries the meaning.
        Image(
            painter = painterResource(id = R.drawable.ic_file),
            contentDescription = null,
            modifier = Modifier.size(40.dp)
        )
        Column {
            Text(
                text = document.name,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = "Дополнительная информация",
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Shows an info card telling the user to study the documents and press the sign button. The
 * wording switches to plural forms only when docCount is above 1, so both 0 and 1 give the
 * singular.
 */
@Composable
fun HelperItem(
    docCount: Int,
    values: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 18.dp)
) {
    // The values padding sits outside the card, so callers control the gap around it, while the
    // inner Row padding stays fixed.
    Card(
        modifier = Modifier.padding(values),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.outline
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null
            )
            // Converting the typography to a SpanStyle lets it apply to pieces of the annotated
            // string, and the bold copy keeps the same size and font.
            val style = MaterialTheme.typography.bodyMedium.toSpanStyle()
            Text(text = buildAnnotatedString {
                // Both spans sit in one paragraph whose line height equals the font size, which
                // keeps wrapped lines tight.
                withStyle(ParagraphStyle(lineHeight = 1.em)) {
                    withStyle(style) {
                        append(
                            "Изучите ${if (docCount > 1) "документы" else "документ"} и нажмите на кнопку "
                        )
                    }
                    withStyle(style.copy(fontWeight = FontWeight.Bold)) {
                        append(
                            if (docCount > 1) "Подписать все" else "Подписать"
                        )
                    }
                }
            })
        }
    }
}

/**
 * Selection starts on the first row, but onSelect fires only after a tap, not for this initial
 * choice.
 */
@Composable
fun DocList(
    list: List<Document>,
    onSelect: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    helperFirst: Boolean = false
) {
    // An index of -1 for an empty list matches no row. The state is remembered without a key, so
    // it outlives changes to list.
    var selectedIndex by remember { mutableIntStateOf(if (list.isNotEmpty()) 0 else -1) }
    Column(modifier = modifier) {
        // With helperFirst the bottom padding drops to 0dp, because the card's own 18dp vertical
        // padding already gives the gap. That leaves 18dp instead of 36dp.
        Text(
            text = "Список документов",
            color = MaterialTheme.colorScheme.outline,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .padding(
                    start = 16.dp, top = 18.dp, end = 16.dp,
                    bottom = if (helperFirst) 0.dp else 18.dp
                ),
            style = MaterialTheme.typography.titleLarge
        )
        // This branch only handles the empty case, so HelperItem always gets a docCount of at
        // least 1.
        if (list.isEmpty()) {
            Text(
                text = "Нет документов",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
            )
        } else
            LazyColumn {
                // The helper card appears exactly once, either above the rows or below them.
                if (helperFirst) {
                    item {
                        HelperItem(
                            docCount = list.size
                        )
                    }
                }
                // A tap stores the row's index before onSelect is called, so the highlight moves
                // whatever the callback does.
                itemsIndexed(list) { index: Int, item: Document ->
                    DocItem(
                        document = item,
                        selected = index == selectedIndex,
                        onClick = {
                            selectedIndex = index
                            onSelect(index)
                        }
                    )
                    // A hairline divider follows every row, including the last.
                    HorizontalDivider(
                        thickness = Dp.Hairline,
                        color = MaterialTheme.colorScheme.onTertiary
                    )
                }
                if (!helperFirst) {
                    item {
                        HelperItem(
                            docCount = list.size
                        )
                    }
                }
            }
    }
}
