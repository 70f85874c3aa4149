/* Stand-in for the InMobi SDK (it can't be had): what the app tells the ad renderer. */
package com.inmobi.androidsdk;

import android.location.Location;

import java.util.Date;

public interface InMobiAdDelegate {
	int age();

	String areaCode();

	Location currentLocation();

	Date dateOfBirth();

	EducationType education();

	EthnicityType ethnicity();

	GenderType gender();

	int income();

	String interests();

	boolean isLocationInquiryAllowed();

	boolean isPublisherProvidingLocation();

	String keywords();

	String postalCode();

	String searchString();

	String siteId();

	boolean testMode();
}
