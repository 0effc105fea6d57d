/*
 * Resizes a transaction's main layout by interpolating its width and height from start to target
 * values and writing them into that view's layout params. On each step it also stores the new
 * height as the transaction's sequence and asks the adapter to redraw the whole list.
 */
package in.lantalor.weltelio.views.logs;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {

	private float startHeight;

	private float startWidth;

	private float targetHeight;

	private float targetWidth;
	private View itemView;
	private TransactionLogAdapter adapter;
	private Transaction transaction;

	public ResizeAnimation(TransactionLogAdapter adapter,Transaction transaction, float fromWidth, float fromHeight, float toWidth, float toHeight) {
		this.targetHeight = toHeight;
		this.targetWidth = toWidth;
		this.startHeight = fromHeight;
		this.startWidth = fromWidth;
		itemView = transaction.getMandateType().getMainLayout();
		this.adapter = adapter;
		this.transaction = transaction;
		// With a duration of zero, the animation goes straight to its end size.
		setDuration(0l);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// This is linear interpolation: from 100 to 300 at interpolatedTime 0.5 gives 200, and the
		// result is cut to an int when it is stored.
		float height =
				(targetHeight - startHeight) * interpolatedTime + startHeight;
		float width =
				(targetWidth - startWidth) * interpolatedTime + startWidth;
		ViewGroup.LayoutParams p = itemView.getLayoutParams();
		p.height = (int) height;
		p.width = (int) width;
		transaction.setSequence(p.height);
        adapter.notifyDataSetChanged();
	}
}
