/*
 * Home screen: each tapped entry opens its own settings screen, and the screen keeps no state of
 * its own.
 */
package cn.velrovex.qjgougou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen: one entry for each part of the shop's settings.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.wifiSet_view).setOnClickListener(this);
		findViewById(R.id.portalSet_view).setOnClickListener(this);
		findViewById(R.id.ibeaconSet_view).setOnClickListener(this);
		findViewById(R.id.dataAnalys_view).setOnClickListener(this);
		findViewById(R.id.accountSet_view).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each id registered in onCreate has a case here; any other id falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.wifiSet_view:
			startActivity(new Intent(this, WIFISettingActivity.class));
			break;
		case R.id.portalSet_view:
			startActivity(new Intent(this, PortalSettingActivity.class));
			break;
		case R.id.ibeaconSet_view:
			startActivity(new Intent(this, IBeaconSettingActivity.class));
			break;
		case R.id.dataAnalys_view:
			startActivity(new Intent(this, DataAnalyseActivity.class));
			break;
		case R.id.accountSet_view:
			startActivity(new Intent(this, AccountActivity.class));
			break;
		default:
			break;
		}
	}
}
