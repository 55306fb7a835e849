/*
 * Rows of the main screen's list, one per tracked model that is online, built in code. A row shows
 * the name, a star for the favourite state and every site the model appears on with a link to its
 * page. Tapping the row expands it: expanding asks for a stream probe, and the expanded part shows
 * a spinner while the probe runs and a play control once streams are known. Rows are keyed by the
 * tracked model's id, so submitList and availability only touch the rows that changed.
 */
package com.draviren.camchecker.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.draviren.camchecker.R
import com.draviren.camchecker.data.OnlineMatch
import com.draviren.camchecker.data.OnlineModel
import com.draviren.camchecker.i18n.Strings

class OnlineModelsAdapter(
    private val activity: DataActivity,
    private val onFavorite: (OnlineMatch) -> Unit,
    private val openSite: (OnlineModel) -> Unit,
    private val play: (OnlineMatch) -> Unit,
    private val probe: (OnlineMatch) -> Unit,
) : ListAdapter<OnlineMatch, OnlineModelsAdapter.Row>(Diff) {
    /**
     * Ids of the expanded rows, kept even while a model is not in the list, so it comes back
     * expanded.
     */
    private val expanded = linkedSetOf<Long>()
    private var streams: Map<Long, Set<OnlineModel>> = emptyMap()
    private var checking: Set<Long> = emptySet()

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int) = getItem(position).tracked.id

    fun expandedIds(): LongArray = expanded.toLongArray()

    fun restoreExpandedIds(ids: LongArray) {
        expanded.clear()
        expanded.addAll(ids.toList())
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Takes the streams found per tracked id and the ids still being probed; only the rows whose
     * streams or checking state differ from the last call are rebound.
     */
    fun availability(streams: Map<Long, Set<OnlineModel>>, checking: Set<Long>) {
        val ids = this.streams.keys + streams.keys + this.checking + checking
        val changed = ids.filter {
            this.streams[it].orEmpty() != streams[it].orEmpty() || (it in this.checking) != (it in checking)
        }.toSet()
        this.streams = streams
        this.checking = checking
        currentList.forEachIndexed { position, match ->
            if (match.tracked.id in changed) notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row()

    override fun onBindViewHolder(holder: Row, position: Int) = holder.bind(getItem(position))

    override fun onViewRecycled(holder: Row) {
        holder.spinner.refreshAnimation(false)
    }

    inner class Row : RecyclerView.ViewHolder(LinearLayout(activity)) {
        private val root = itemView as LinearLayout
        private var match: OnlineMatch? = null
        private val name = activity.label("", 18f, bold = true)
        private val star = activity.action("☆") { match?.let(onFavorite) }.apply { textSize = 24f }
        private val sites = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private val details = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, activity.dp(8), 0, 0)
        }
        val spinner = ImageView(activity).apply { setImageResource(R.drawable.ic_refresh) }
        private val status = activity.label("", 13f, Palette.muted).apply { setPadding(activity.dp(8), 0, activity.dp(8), 0) }
        private val playButton = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_play)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            background = rounded(Palette.accent, activity.dp(24))
            // ImageButton's default style centres the art unscaled; the icons are fitted inside the padding.
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
            setOnClickListener { match?.let(play) }
        }

        init {
            root.orientation = LinearLayout.VERTICAL
            root.background = rounded(Palette.surface, activity.dp(12))
            root.setPadding(activity.dp(16), activity.dp(8), activity.dp(8), activity.dp(8))
            root.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6))
            }
            root.isClickable = true
            root.setOnClickListener { toggle() }
            val top = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            top.addView(name, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            top.addView(star, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
            root.addView(top)
            root.addView(sites)
            details.addView(spinner, LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)))
            details.addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            details.addView(playButton, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
            root.addView(details)
        }

        fun bind(match: OnlineMatch) {
            this.match = match
            val id = match.tracked.id
            root.tag = "model-row:$id"
            name.text = match.tracked.name
            star.text = if (match.tracked.isFavorite) "★" else "☆"
            star.tag = "favorite:$id"
            star.isSelected = match.tracked.isFavorite
            star.contentDescription = Strings.t(
                if (match.tracked.isFavorite) "favorite_remove_named" else "favorite_add_named",
                "name" to match.tracked.name,
            )
            sites.removeAllViews()
            match.appearances.forEach { sites.addView(siteLine(it, id)) }

            val open = id in expanded
            val probing = id in checking
            val available = streams[id].orEmpty()
            details.visibility = if (open) View.VISIBLE else View.GONE
            spinner.tag = "checking:$id"
            spinner.visibility = if (probing) View.VISIBLE else View.GONE
            spinner.refreshAnimation(open && probing)
            // While probing the spinner explains the wait; afterwards the sites with streams are
            // listed, or that none was found.
            status.text = when {
                probing -> Strings.t("checking_streams")
                available.isEmpty() -> Strings.t("no_streams")
                else -> available.joinToString(", ") { siteCaption(it.site) }
            }
            playButton.tag = "play:$id"
            playButton.contentDescription = Strings.t("play_named", "name" to match.tracked.name)
            playButton.isEnabled = available.isNotEmpty()
            playButton.alpha = if (available.isNotEmpty()) 1f else 0.4f
        }

        /**
         * Only expanding probes; collapsing just hides the details.
         */
        private fun toggle() {
            val match = match ?: return
            val id = match.tracked.id
            if (!expanded.remove(id)) {
                expanded += id
                probe(match)
            }
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) notifyItemChanged(position)
        }

        private fun siteLine(model: OnlineModel, id: Long) = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            val icon = siteIcon(model.site)
            addView(ImageView(activity).apply {
                if (icon != null) setImageResource(icon) else visibility = View.GONE
            }, LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)))
            addView(activity.label(siteCaption(model.site), 14f, Palette.muted).apply {
                setPadding(activity.dp(8), 0, activity.dp(8), 0)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ImageButton(activity).apply {
                tag = "site-link:${model.site}:$id"
                setImageResource(R.drawable.ic_site_link)
                imageTintList = ColorStateList.valueOf(Palette.accent)
                background = null
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
                contentDescription = Strings.t("open_site_named", "name" to model.name, "site" to siteCaption(model.site))
                setOnClickListener { openSite(model) }
            }, LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)))
        }
    }

    private object Diff : DiffUtil.ItemCallback<OnlineMatch>() {
        override fun areItemsTheSame(oldItem: OnlineMatch, newItem: OnlineMatch) = oldItem.tracked.id == newItem.tracked.id
        override fun areContentsTheSame(oldItem: OnlineMatch, newItem: OnlineMatch) = oldItem == newItem
    }

    private companion object {
        /** The icon of a known site, or null for a site the app has no art for. */
        fun siteIcon(site: String) = when (site.lowercase()) {
            "bongacams" -> R.drawable.site_bongacams
            "cam4" -> R.drawable.site_cam4
            "camsoda" -> R.drawable.site_camsoda
            "chaturbate" -> R.drawable.site_chaturbate
            "flirt4free" -> R.drawable.site_flirt4free
            "livejasmin" -> R.drawable.site_livejasmin
            "myfreecams" -> R.drawable.site_myfreecams
            "streamate" -> R.drawable.site_streamate
            "stripchat" -> R.drawable.site_stripchat
            else -> null
        }
    }
}
