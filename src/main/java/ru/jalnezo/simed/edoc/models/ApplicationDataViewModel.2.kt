package ru.jalnezo.simed.edoc.models

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import ru.jalnezo.simed.edoc.R

/**
 * Decodes the logo resource on every call; nothing is cached here.
 */
fun getDefaultAppIcon(context: Context): ImageBitmap =
    ImageBitmap.imageResource(context.resources, R.drawable.app_bar_logo)
