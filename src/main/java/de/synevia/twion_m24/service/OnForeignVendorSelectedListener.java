/*
 * Implemented by the host activity of ForeignVendorListFragment, which casts the activity to it on
 * attach and calls it with the tapped row's vendor.
 */
package de.synevia.twion_m24.service;

public interface OnForeignVendorSelectedListener {
	public void onVendorSelected(Vendor pVendor);

}
