package com.obnerio.arendtrafficalertdroid;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obnerio.arendtrafficalertdroid.valueobjects.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@Test
	public void loadsTheAdvertisementsThenOpensTheMap() throws Exception {
		long launched = System.currentTimeMillis();
		assertTrue(phone.launch() instanceof SplashScreenActivity);
		phone.runUntil(() -> phone.activity() instanceof MainActivity);
		assertTrue(System.currentTimeMillis() - launched >= 2000);
		assertEquals(2, AppConstants.advertisementList.size());
		assertEquals("A1", AppConstants.advertisementList.get(0).getOid());
		assertEquals("http://example.org/ad-two", AppConstants.advertisementList.get(1).getAdsUrl());
		assertNotNull(phone.map());
	}
}
