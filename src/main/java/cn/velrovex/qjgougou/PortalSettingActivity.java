/*
 * Hosts two tabs in containerView. PortalPageFragment is added on first creation, and
 * PortalUrlFragment is added the first time its tab is chosen. Both fragments are tagged, so after
 * recreation initFragment finds the existing instances instead of adding duplicates. Each tab
 * click swaps the button backgrounds and hides one fragment while showing the other in a single
 * transaction.
 */
package cn.velrovex.qjgougou;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PortalSettingActivity extends BaseActivity implements View.OnClickListener {
	private Button pageTabButton;
	private Button urlTabButton;
	
	private Fragment portalPageFragment;
	private Fragment portalUrlFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portal_setting_layout);
		pageTabButton = (Button) findViewById(R.id.beforeLoginButton);
		urlTabButton = (Button) findViewById(R.id.afterLoginButton);
		pageTabButton.setOnClickListener(this);
		urlTabButton.setOnClickListener(this);
		initFragment();
	}

	private void initFragment() {
		// Tag lookups recover fragments the FragmentManager restored after recreation.
		portalPageFragment = getFragmentManager().findFragmentByTag("portalPageFragment");
		portalUrlFragment = getFragmentManager().findFragmentByTag("portalUrlFragment");
		// A restored page fragment means its transaction already ran, so nothing more is added.
		if (portalPageFragment != null)
			return;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		portalPageFragment = new PortalPageFragment();
		ft.add(R.id.containerView, portalPageFragment, "portalPageFragment");
		ft.commit();

	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft;
		switch (v.getId()) {
		case R.id.beforeLoginButton:
			pageTabButton.setBackgroundResource(R.drawable.portal_tab_bt_bg);
			urlTabButton.setBackgroundColor(Color.WHITE);
			
			ft = getFragmentManager().beginTransaction();
			// If the URL tab was never opened there is nothing to hide, and the page fragment is
			// still visible.
			if (portalUrlFragment != null) {
				ft.hide(portalUrlFragment);
				ft.show(portalPageFragment);
			}
			ft.commit();
			break;
		case R.id.afterLoginButton:
			pageTabButton.setBackgroundColor(Color.WHITE);
			urlTabButton.setBackgroundResource(R.drawable.portal_tab_bt_bg);
			
			ft = getFragmentManager().beginTransaction();
			ft.hide(portalPageFragment);
			// The first visit to this tab adds the fragment; later visits only show it.
			if (portalUrlFragment == null) {
				portalUrlFragment = new PortalUrlFragment();
				ft.add(R.id.containerView, portalUrlFragment, "portalUrlFragment");
			}else {
				ft.show(portalUrlFragment);
			}
			ft.commit();
			break;
		default:
			break;
		}		
	}

}
