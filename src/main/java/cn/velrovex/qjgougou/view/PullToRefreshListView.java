/*
 * Implements a pull-down refresh header for a list. onTouchEvent measures how far the finger has
 * dragged down from the top row and turns that distance into the header's top padding. setState
 * switches among four states and updates the header's text, spinner and padding. The DONE state
 * hides the header fully, and REFRESHING pins it fully open until onRefreshComplete stamps the
 * update time and returns to DONE.
 */
package cn.velrovex.qjgougou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velrovex.qjgougou.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView whose first row is the pull_to_refresh_header, hidden above the list. Pulling down
 * from the top shows it; releasing once it is fully shown calls OnRefreshListener.onRefresh, and
 * onRefreshComplete hides it again. The header takes position 0, so rows start at 1.
 */
public class PullToRefreshListView extends ListView {
	/**
	 * DONE and REFRESHING set the header padding themselves in setState. The two pulling states
	 * leave the padding to onTouchEvent.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The finger travels this many times the distance the header moves. */
	private static final int RATIO = 2;

	private View headerView;
	private TextView titleView;
	private TextView timeView;
	private ProgressBar progressBar;
	private int headerHeight;
	private int state = DONE;
	/**
	 * A value of -1 means no drag is anchored. It is set only while the list shows its first row,
	 * and reset on finger up or cancel.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		titleView = (TextView) headerView.findViewById(R.id.tv_title);
		timeView = (TextView) headerView.findViewById(R.id.tv_time);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pb_refresh);
		// A zero measure spec means unspecified, so the header is measured at its natural size and
		// headerHeight is known before any layout.
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		// The header is added as not selectable, so tapping it does not count as an item click.
		addHeaderView(headerView, null, false);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		timeView.setText(getContext().getString(R.string.update_time, time));
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// A gesture that starts mid-list anchors at the first move event where the top row
			// comes into view.
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			// The cast applies before the division, so the result is integer pixels. For example,
			// a 300 px drag with RATIO 2 gives 150. With an 80 px header that is past the
			// threshold, so the state is release and the top padding is 70, leaving the header
			// fully shown plus a gap.
			int pulled = (int) (ev.getY() - startY) / RATIO;
			if (startY >= 0 && state != REFRESHING && pulled > 0) {
				setState(pulled >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				// A negative padding hides part of the header. Pulling 30 against an 80 px header
				// gives a padding of -50, so 30 px show.
				headerView.setPadding(0, pulled - headerHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// A release while still short of the threshold hides the header again. A release while
			// refreshing leaves it open.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		}
		// The event is always passed on, so normal list scrolling keeps working during a pull.
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		this.state = state;
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE_TO_REFRESH) {
			titleView.setText(R.string.release_to_refresh);
		} else if (state == REFRESHING) {
			titleView.setText(R.string.refreshing);
			headerView.setPadding(0, 0, 0, 0);
		} else {
			titleView.setText(R.string.pull_refresh);
			if (state == DONE) {
				headerView.setPadding(0, -headerHeight, 0, 0);
			}
		}
	}
}
