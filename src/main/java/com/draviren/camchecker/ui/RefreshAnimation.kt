/*
 * Spins an ImageView's icon by wrapping its drawable in a RotateDrawable driven by a ValueAnimator
 * kept in a view tag, so later calls can stop it or skip restarting it.
 */
package com.draviren.camchecker.ui

import android.animation.ValueAnimator
import android.graphics.drawable.RotateDrawable
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.draviren.camchecker.R

internal fun ImageView.refreshAnimation(spinning: Boolean) {
    val existing = getTag(R.id.refresh_icon_animator) as? ValueAnimator
    // An icon already spinning keeps its running rotation rather than restarting.
    if (spinning && existing != null && drawable is RotateDrawable) return

    existing?.cancel()
    setTag(R.id.refresh_icon_animator, null)
    (drawable as? RotateDrawable)?.let { setImageDrawable(it.drawable) }
    clearAnimation()

    if (!spinning || drawable == null) return
    val rotateDrawable = RotateDrawable().apply {
        setDrawable(this@refreshAnimation.drawable)
        fromDegrees = 0f
        toDegrees = 360f
        pivotX = 0.5f
        pivotY = 0.5f
        isPivotXRelative = true
        isPivotYRelative = true
    }
    setImageDrawable(rotateDrawable)
    // RotateDrawable maps level 0 to 10000 onto 0 to 360 degrees, so 5000 shows 180 degrees; one
    // turn takes 900 ms.
    ValueAnimator.ofInt(0, 10_000).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { rotateDrawable.level = it.animatedValue as Int }
        setTag(R.id.refresh_icon_animator, this)
    }.start()
}
