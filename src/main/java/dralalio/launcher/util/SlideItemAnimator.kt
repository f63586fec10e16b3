/*
 * Animates RecyclerView item additions and moves with spring animations, while removes and changes
 * stay with DefaultItemAnimator. animateAdd and animateMove set each view's start state and queue
 * the holder in a pending list. runPendingAnimations then drains those lists and starts grouped
 * springs, moving each holder into a running list. Each group's callback reports that the holder
 * finished, and once all four lists and the base class are idle it reports that every animation
 * finished. endAnimation and endAnimations cut work short: pending views snap to rest, and running
 * views get new springs.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.dynamicanimation.animation.DynamicAnimation
import app.purchase.createSpring

/**
 * translationOffset is the vertical distance that added items slide in from.
 */
class SlideItemAnimator constructor(private val translationOffset: Float) : DefaultItemAnimator() {

    private val pendingAdds = ArrayList<RecyclerView.ViewHolder>()
    private val runningAdds = ArrayList<RecyclerView.ViewHolder>()
    private val pendingMoves = ArrayList<RecyclerView.ViewHolder>()
    private val runningMoves = ArrayList<RecyclerView.ViewHolder>()

    /**
     * Ends an add that never started by snapping the view to rest and reporting it finished. A
     * false removeFromQueue lets a caller that is iterating pendingAdds clear it afterwards.
     */
    private fun endPendingAdd(holder: RecyclerView.ViewHolder, removeFromQueue: Boolean = true) {
        holder.itemView.resetView()
        dispatchAddFinished(holder)
        if (removeFromQueue) {
            pendingAdds.remove(holder)
        }
    }

    /**
     * Starts a fresh spring on each add property through createSpring and dispatches nothing here.
     * In this class, dispatchAddFinished for a running add is only called from the group callback
     * in startPendingAdd.
     */
    private fun endRunningAdd(holder: RecyclerView.ViewHolder, removeFromQueue: Boolean = true) {
        holder.itemView.createSpring(DynamicAnimation.ALPHA).start()
        holder.itemView.createSpring(DynamicAnimation.TRANSLATION_X).start()
        holder.itemView.createSpring(DynamicAnimation.TRANSLATION_Y).start()
        if (removeFromQueue) {
            runningAdds.remove(holder)
        }
    }

    private fun startPendingAdd(holder: RecyclerView.ViewHolder) {
        val alphaAnimation = DynamicAnimation.ALPHA.run {
            holder.itemView.createSpring(this)
        }

        val translateXAnimation = DynamicAnimation.TRANSLATION_X.run {
            holder.itemView.createSpring(this)
        }

        val translateYAnimation = DynamicAnimation.TRANSLATION_Y.run {
            holder.itemView.createSpring(this)
        }

        // The resting values are the springs' targets, set before the group starts them.
        alphaAnimation.spring.finalPosition = 1f
        translateXAnimation.spring.finalPosition = 0f
        translateYAnimation.spring.finalPosition = 0f

        // The holder must leave runningAdds before dispatchFinishedIfIdle runs, or isRunning would
        // still see it and the final finished signal would never fire.
        AnimationGroup.animateTogether({
            if (it) {
                holder.itemView.resetView()
            }
            dispatchAddFinished(holder)
            runningAdds.remove(holder)
            dispatchFinishedIfIdle()
        }, alphaAnimation, translateXAnimation, translateYAnimation)

        // The holder is added to runningAdds here, so isRunning stays true until the group
        // callback removes it.
        dispatchAddStarting(holder)
        runningAdds.add(holder)
    }

    private fun endPendingMove(holder: RecyclerView.ViewHolder, removeFromQueue: Boolean = true) {
        holder.itemView.resetView()
        dispatchMoveFinished(holder)
        if (removeFromQueue) {
            pendingMoves.remove(holder)
        }
    }

    private fun endRunningMove(holder: RecyclerView.ViewHolder, removeFromQueue: Boolean = true) {
        holder.itemView.createSpring(DynamicAnimation.TRANSLATION_X).start()
        holder.itemView.createSpring(DynamicAnimation.TRANSLATION_Y).start()
        if (removeFromQueue) {
            runningMoves.remove(holder)
        }
    }

    private fun startPendingMove(holder: RecyclerView.ViewHolder) {
        val translateXAnimation = DynamicAnimation.TRANSLATION_X.run {
            holder.itemView.createSpring(this)
        }

        val translateYAnimation = DynamicAnimation.TRANSLATION_Y.run {
            holder.itemView.createSpring(this)
        }

        translateXAnimation.spring.finalPosition = 0f
        translateYAnimation.spring.finalPosition = 0f

        AnimationGroup.animateTogether({
            if (it) {
                holder.itemView.resetView()
            }
            dispatchMoveFinished(holder)
            runningMoves.remove(holder)
            dispatchFinishedIfIdle()
        }, translateXAnimation, translateYAnimation)

        dispatchMoveStarting(holder)
        runningMoves.add(holder)
    }

    /**
     * isRunning covers all four lists plus the base class, so this signals only after the last
     * animation of any kind ends.
     */
    private fun dispatchFinishedIfIdle() {
        if (!isRunning()) {
            dispatchAnimationsFinished()
        }
    }

    /**
     * Each helper gets false because removing from a list while forEach walks it would skip
     * holders; the lists are cleared together afterwards.
     */
    override fun endAnimations() {
        pendingAdds.forEach { endPendingAdd(it, false) }
        runningAdds.forEach { endRunningAdd(it, false) }
        pendingMoves.forEach { endPendingMove(it, false) }
        runningMoves.forEach { endRunningMove(it, false) }

        pendingAdds.clear()
        runningAdds.clear()
        pendingMoves.clear()
        runningMoves.clear()

        super.endAnimations()
    }

    override fun runPendingAnimations() {
        // The base class runs its queued work first. Each list is then drained from its end,
        // because removeAt on the last index never shifts the others; with three pending adds,
        // indices 2, 1 and 0 start in turn.
        super.runPendingAnimations()
        if (pendingAdds.isNotEmpty()) {
            val removeCount = pendingAdds.size
            for (i in removeCount - 1 downTo 0) {
                pendingAdds.removeAt(i).run {
                    startPendingAdd(this)
                }
            }
        }
        if (pendingMoves.isNotEmpty()) {
            val removeCount = pendingMoves.size
            for (i in removeCount - 1 downTo 0) {
                pendingMoves.removeAt(i).run {
                    startPendingMove(this)
                }
            }
        }
    }

    /**
     * A holder is checked against all four lists, and the base class then ends any animation it
     * owns for the same holder.
     */
    override fun endAnimation(holder: RecyclerView.ViewHolder) {
        if (pendingAdds.contains(holder)) {
            endPendingAdd(holder)
        }

        if (runningAdds.contains(holder)) {
            endRunningAdd(holder)
        }

        if (pendingMoves.contains(holder)) {
            endPendingMove(holder)
        }

        if (runningMoves.contains(holder)) {
            endRunningMove(holder)
        }

        super.endAnimation(holder)
    }

    @SuppressLint("RtlHardcoded")
    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        // Added views start transparent and shifted down by translationOffset, and startPendingAdd
        // springs them to alpha 1 and zero translation.
        holder.itemView.apply {
            alpha = 0f
            translationY = translationOffset
        }
        // Returning true makes RecyclerView call runPendingAnimations later.
        pendingAdds.add(holder)
        return true
    }

    override fun isRunning(): Boolean =
            pendingAdds.isNotEmpty()
                    || runningAdds.isNotEmpty()
                    || pendingMoves.isNotEmpty()
                    || runningMoves.isNotEmpty()
                    || super.isRunning()

    override fun animateMove(holder: RecyclerView.ViewHolder?,
           fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        if (holder == null) {
            return false
        }

        val view = holder.itemView

        // The current translation is read before endAnimation, which may snap the view to rest.
        // That way a move that interrupts another starts from where the view is drawn: with fromX
        // 100 and translationX -20, startX is 80, and toX 150 gives deltaX 70.
        val startX = fromX + view.translationX.toInt()
        val startY = fromY + view.translationY.toInt()
        endAnimation(holder)
        val deltaX = toX - startX
        val deltaY = toY - startY

        // With no displacement the move is reported finished at once, and false means no pending
        // pass is needed.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder)
            return false
        }

        // The view is offset back by the delta so it still appears at its start point, then
        // startPendingMove springs the offset to 0. An axis with zero delta keeps whatever
        // endAnimation left.
        if (deltaX != 0) {
            view.translationX = -deltaX.toFloat()
        }
        if (deltaY != 0) {
            view.translationY = -deltaY.toFloat()
        }
        pendingMoves.add(holder)
        return true
    }

    /**
     * This is the resting state that the pending-end paths and the group callbacks restore.
     */
    private fun View.resetView() {
        alpha = 1f
        translationX = 0f
        translationY = 0f
    }

}
