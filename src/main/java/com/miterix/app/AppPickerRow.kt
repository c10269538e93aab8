/*
 * Draws one selectable app row with its launcher icon, label and checkbox, all bound to a shared
 * set of selected package names. Tapping the row and ticking the checkbox both write to the same
 * MutableState. The two controls therefore always agree, and the caller sees each change through
 * recomposition.
 */
package com.miterix.app

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap

@Composable
internal fun AppPickerRow(
    item: AppItem,
    c: Context,
    sel: MutableState<Set<String>>,
    accent: Color,
) {
    // The icon is keyed on the package name, so the PackageManager lookup and the 96x96 bitmap
    // conversion run once per package and not on every recomposition. If the lookup throws, for
    // example because the package is gone, the icon is null and the row shows no image.
    val icon = remember(item.pkg) {
        runCatching {
            c.packageManager.getApplicationIcon(item.pkg).toBitmap(96, 96).asImageBitmap()
        }.getOrNull()
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            val s = sel.value
            // Builds a new set rather than mutating the old one, so the state write is a real
            // change and triggers recomposition.
            sel.value = if (item.pkg in s) s - item.pkg else s + item.pkg
        }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            Image(it, null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the label all leftover width, which pushes the checkbox to the row's
        // end.
        Text(item.label, Modifier.weight(1f), color = Color.White)
        Checkbox(
            checked = item.pkg in sel.value,
            onCheckedChange = { on ->
                sel.value =
                    if (on) sel.value + item.pkg else sel.value - item.pkg
            },
            colors = CheckboxDefaults.colors(checkedColor = accent),
        )
    }
}
