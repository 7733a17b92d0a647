package cn.velrovex.qjgougou;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every BaseActivity adds itself to a static list when created and leaves it when destroyed, so
 * exitApp can finish all that are open.
 */
public class BaseActivity extends Activity {

	private static List<BaseActivity> actList = null;

	protected TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addActivity(this);
	}

	protected void setTitleView(String titleText) {
		if (titleTextView == null)
			titleTextView = (TextView) findViewById(R.id.titleTextView);
		if (titleTextView != null && titleText != null)
			titleTextView.setText(titleText);
	}

	/**
	 * The list is created when the first activity registers.
	 */
	private void addActivity(BaseActivity activity) {
		if (activity != null) {
			if (actList == null) {
				actList = new ArrayList<BaseActivity>();
			}
			actList.add(activity);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actList.remove(this);
	}

	public void exitApp() {
		if (actList != null && actList.size() > 0) {
			for (BaseActivity act : actList) {
				act.finish();
			}
		}
	}

}
