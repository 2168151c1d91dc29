package com.demo.android.Advantel;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeighboursTest {
	private final List<NeighboringCellInfo> cells = new ArrayList<NeighboringCellInfo>();

	@After
	public void forgetTheCells() {
		TelephonyManager.setupITelephonyForTest(null);
	}

	/** The phone's radio, as TelephonyManager asks it: it reports the test's neighbouring cells. */
	private void radio() {
		TelephonyManager.setupITelephonyForTest((ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(), new Class<?>[] {ITelephony.class},
				(proxy, method, args) -> method.getName().equals("getNeighboringCellInfo") ? new ArrayList<NeighboringCellInfo>(cells)
						: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null));
	}

	private static List<String> rows(MainActivity activity) {
		return Phone.rows((ListView) activity.findViewById(R.id.listViewNeighbours), R.id.textType, R.id.textCID, R.id.textLAC, R.id.textSS);
	}

	@Test
	public void neighbouringCellsAreListedAndSortedByIdOrLevel() throws Exception {
		cells.add(new NeighboringCellInfo(20, "01234567", TelephonyManager.NETWORK_TYPE_EDGE));
		cells.add(new NeighboringCellInfo(5, "FFFFFFFF", TelephonyManager.NETWORK_TYPE_EDGE)); // neither cell ID nor PSC: left out
		cells.add(new NeighboringCellInfo(30, "FA", TelephonyManager.NETWORK_TYPE_UMTS));
		cells.add(new NeighboringCellInfo(10, "02000100", TelephonyManager.NETWORK_TYPE_GPRS));
		radio();
		MainActivity activity = Phone.launch().get();
		((ViewPager) activity.findViewById(R.id.mypanelpager)).setCurrentItem(3);
		Phone.idle();

		assertEquals(Arrays.asList("EDGE 17767 291 -73", "UMTS 250  -85", "GPRS 256 512 -93"), rows(activity));
		activity.findViewById(R.id.buttonSortID).performClick();
		assertEquals(Arrays.asList("UMTS 250  -85", "GPRS 256 512 -93", "EDGE 17767 291 -73"), rows(activity));
		activity.findViewById(R.id.buttonSortNeighRxLev).performClick();
		assertEquals(Arrays.asList("UMTS 250  -85", "EDGE 17767 291 -73", "GPRS 256 512 -93"), rows(activity));

		cells.add(new NeighboringCellInfo(31, "03000300", TelephonyManager.NETWORK_TYPE_GPRS));
		activity.findViewById(R.id.refreshneighbours).performClick();
		assertEquals(Arrays.asList("GPRS 768 768 -51", "UMTS 250  -85", "EDGE 17767 291 -73", "GPRS 256 512 -93"), rows(activity));
	}
}
