package uk.co.syvemex.CardVibroBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.syvemex.CardVibroBase.settings.SettingsState;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void connectOverWifiReadsTheSensor() throws Exception {
		Phone.sensor(100, 10000);
		SettingsState.lockEnabled = false;
		Phone.scanResults("HomeNet", "AIR-II-0042");
		ActivityMainL main = Robolectric.buildActivity(ActivityMainL.class).setup().get();
		Spinner networks = main.findViewById(R.id.SpinnerNetworkL);
		assertEquals(1, networks.getCount());
		assertEquals("AIR-II-0042", networks.getSelectedItem().toString());

		main.findViewById(R.id.ButtonLeftL).performClick();
		Phone.joinWifi("AIR-II-0042");
		TextView message = main.findViewById(R.id.LabelMessageL);
		TextView voltage = main.findViewById(R.id.LabelVoltageL);
		Phone.waitFor("the sensor's reading", 20, () -> voltage.getText().toString().equals("3.00V"));
		assertEquals(main.getString(R.string.MessageAir2ConnectedL), message.getText().toString());
		ImageView rssi = main.findViewById(R.id.ImageRssiL);
		assertEquals(R.drawable.rssi_04, shadowOf(rssi.getDrawable()).getCreatedFromResId());
	}
}
