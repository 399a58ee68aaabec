/*
 * Hides the loading spinner of a card type row once Glide finishes that row's image request, on
 * failure as well as on success.
 */
package com.sylelia.feltcards.ui.cards.adapters

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ProgressBar
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.sylelia.feltcards.R

class CardTypeAdapterBindListener(private val viewHolder: CardTypeAdapter.CardTypeAdapterViewHolder) :
    RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {


        // Hiding the bar on failure too stops the spinner from staying up when the image can't
        // load.
        viewHolder.itemView.apply {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        // Returning false lets Glide go on and tell the target about the failure itself.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {

        viewHolder.itemView.apply {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        }

        // Returning false leaves setting the drawable on the target to Glide.
        return false
    }
}
