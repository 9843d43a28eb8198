package ru.dorvevio.mobilsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobilSATest {

	@Test
	public void startsUnactivatedWithMainButtons() {
		MobilSA main = Robolectric.buildActivity(MobilSA.class).setup().get();
		assertEquals(-1, new ComMod().getOrgID());
		assertEquals(View.VISIBLE, main.findViewById(R.id.butZakaz).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.butLoadData).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.butListZ).getVisibility());
		assertTrue(main.findViewById(R.id.butPath).getVisibility() == View.GONE);
	}
}
