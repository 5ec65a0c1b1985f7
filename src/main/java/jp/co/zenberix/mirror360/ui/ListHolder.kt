/*
 * Bundles one row's title text view, image view and switch into a single immutable value.
 */
package jp.co.zenberix.mirror360.ui

import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

data class ListHolder(val titleTextView: TextView, val imageView: ImageView,
                      val switch: Switch)
