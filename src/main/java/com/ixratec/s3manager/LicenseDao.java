/*
 * Declares storage for named limits held as MinMaxEntity records. The max, min and license
 * constants are implicitly public static final, as in any interface.
 */
package com.ixratec.s3manager;

public interface LicenseDao {

	String MAX_KEY = "max";

	String MIN_KEY = "min";

	String LICENSE_KEY = "license";

	void saveLimit(String key, Long max);

	void deleteLicense(String limitKey);

	void updateLimit(String limitKey, Long max);

	MinMaxEntity findLicense(String limitKey);
	
	MinMaxEntity findByKey(String limitKey);

	void saveLicense(MinMaxEntity limit);

	void deleteByKey(String limitKey);

}
