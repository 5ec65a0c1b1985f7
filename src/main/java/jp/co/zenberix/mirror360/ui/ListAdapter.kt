package jp.co.zenberix.mirror360.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import jp.co.zenberix.mirror360.R
import jp.co.zenberix.mirror360.common.ManagerEvent
import jp.co.zenberix.mirror360.common.ManagerEventStatus
import jp.co.zenberix.util.pr

import org.greenrobot.eventbus.EventBus

class ListAdapter(context: Context, items: MutableList<ListData>) : ArrayAdapter<ListData>(context, 0, items) {
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        val holder: ListHolder
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_item, parent, false)
            val title = view.findViewById<TextView>(R.id.titleTextView)
            val image = view.findViewById<ImageView>(R.id.imageView)
            val switch = view.findViewById<Switch>(R.id.switchView)
            holder = ListHolder(title, image, switch)
            view.tag = holder
        } else {
            holder = view.tag as ListHolder
        }
        val data = getItem(position) as ListData
        holder.titleTextView.text = data.name
        // A zero imageId hides the image; a recycled row shows it again for an item that has one.
        if (data.imageId == 0) {
            holder.imageView.visibility = View.GONE
        } else {
            holder.imageView.visibility = View.VISIBLE
            holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.resources, data.imageId))
        }
        // An empty switchId hides the switch; like the image, it is shown again when the row is
        // reused. The previous bind's listener is removed first, so setting isChecked posts no event.
        holder.switch.setOnCheckedChangeListener(null)
        if (data.switchId.length > 0) {
            holder.switch.visibility = View.VISIBLE
            holder.switch.tag = data.switchId
            holder.switch.isChecked = data.switchFlag
        } else {
            holder.switch.visibility = View.GONE
        }
        holder.switch.setOnCheckedChangeListener { compoundButton, isChecked ->
            pr("setOnCheckedChangeListener::" + compoundButton.tag + " " + isChecked)
            // Every switch posts SLEEP with the checked state as text, regardless of which
            // switchId it carries.
            EventBus.getDefault().post(ManagerEvent(ManagerEventStatus.SLEEP, isChecked.toString()))
        }

        return view!!
    }
}
