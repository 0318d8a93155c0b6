package epic.mychart.android.library.messages;

import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Moves the shared message cell back into place when returning from a message to the list.
 */
public class MessageDetailsTransition extends TransitionSet {
    /**
     * Runs a bounds change and a transform change at the same time, so size, position and scale
     * move together.
     */
    public MessageDetailsTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).addTransition(new ChangeTransform());
    }
}
