/*
 * Touch listener that turns a drag into direction events. ACTION_DOWN records the start point.
 * Each ACTION_MOVE compares the current point with it and reports a direction once the drag passes
 * 250 pixels horizontally or 300 vertically. ACTION_UP clears the detected list and calls
 * onTouchUp. Subclasses override onSwipe, onSwipeProgress and onTouchUp, which do nothing here.
 * Every event returns true so the view keeps receiving the gesture.
 */
package com.welnetro.pedidos;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SwipeDetector implements View.OnTouchListener {
    private static final int MIN_X_DISTANCE = 250, MIN_Y_DISTANCE = 300;

    private float downX, downY, upX, upY;
    private List<Action> mSwipesDetected = new ArrayList<Action>(4);
    /**
     * Directions already passed to onSwipe in the current gesture, so each fires at most once
     * until the next ACTION_DOWN.
     */
    private List<Action> calledStates = new ArrayList<Action>(4);

    public boolean isSwipeDetected() {
        return mSwipesDetected.size() > 0;
    }

    public List<Action> getActions() {
        return mSwipesDetected;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipesDetected.clear();
                calledStates.clear();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Once the finger lifts, isSwipeDetected returns false and getActions is empty.
                mSwipesDetected.clear();
                onTouchUp();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                float deltaX = upX - downX;
                float deltaY = upY - downY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_X_DISTANCE) {
                    // Horizontal wins: when both thresholds are passed, only left or right is
                    // recorded. The list gains a duplicate on every move past the threshold, and
                    // calledStates filters these out.
                    mSwipesDetected.add(deltaX > 0 ? Action.RIGHT : Action.LEFT);
                }
                // vertical swipe detection
                else if (Math.abs(deltaY) > MIN_Y_DISTANCE) {
                    mSwipesDetected.add(deltaY > 0 ? Action.DOWN : Action.UP);
                }

                if (mSwipesDetected.size() > 0) {
                    for (Action action : mSwipesDetected) {
                        if (!calledStates.contains(action)) {
                            calledStates.add(action);
                            onSwipe(action);
                        }
                    }
                }
                // Progress is scaled to the thresholds. For example, a drag of 125 px right and
                // 150 px down gives 0.5 and 0.5. A value reaches ±1 at the swipe distance and can
                // go beyond it.
                onSwipeProgress(deltaX / (float) MIN_X_DISTANCE, deltaY / (float) MIN_Y_DISTANCE);
                return true;
            }
        }
        return true;
    }

    /**
     * Metodo llmado cuado el usuario termina su gesto un ACTION_UP
     */
    public void onTouchUp() {

    }

    /**
     * Metodo llamado cada ACTION_MOVE
     *
     * @param deltaX
     * @param deltaY
     */
    public void onSwipeProgress(float deltaX, float deltaY) {

    }

    public void onSwipe(Action direction) {

    }

    public enum Action {
        RIGHT,
        LEFT,
        UP,
        DOWN
    }
}
