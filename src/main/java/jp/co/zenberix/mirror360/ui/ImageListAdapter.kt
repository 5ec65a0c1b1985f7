/*
 * Binds a list of ImageListData to list rows, each showing a title, a description and a bitmap
 * decoded from a resource id. A row is inflated only when no view is passed in. Its child views
 * are then cached in an ImageListHolder kept in the view's tag, so a recycled row is rebound
 * without looking the views up again.
 */
package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import jp.co.zenberix.mirror360.R

class ImageListAdapter(context: Context, items: MutableList<ImageListData>) : ArrayAdapter<ImageListData>(context, 0, items) {
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        val holder: ImageListHolder
        if (view == null) {
            view = layoutInflater.inflate(R.layout.image_list_item, parent, false)
            val title = view.findViewById<TextView>(R.id.titleTextView)
            val desc = view.findViewById<TextView>(R.id.descriptionTextView)
            val image = view.findViewById<ImageView>(R.id.imageView)
            holder = ImageListHolder(title, desc, image)
            // The else branch reads this tag back, so every row this adapter inflates must carry
            // it.
            view.tag = holder
        } else {
            holder = view.tag as ImageListHolder
        }
        val data = getItem(position) as ImageListData
        holder.titleTextView.text = data.name
        holder.descriptionTextView.text = data.desc
        // The bitmap is decoded again, at full size, on every bind, because nothing keeps it
        // between rows.
        holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.resources, data.imageId))

        return view!!
    }
}
