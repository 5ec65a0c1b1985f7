/*
 * Caches a row's title, description and image views so that a recycled row can be rebound without
 * lookups.
 */
package jp.co.zenberix.mirror360.ui

import android.widget.ImageView
import android.widget.TextView

data class ImageListHolder (
        public val titleTextView: TextView,
        public val descriptionTextView: TextView,
        public val imageView: ImageView
)
