/*
 * Lets RevealAnimator reach the ViewRevealManager owned by a view's parent container.
 */
package in.lantalor.weltelio.utils.animation;

public interface RevealViewGroup {

    ViewRevealManager getViewRevealManager();
}
