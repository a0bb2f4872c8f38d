package model;

/**
 * One internet package as the package dialog lists it.
 */
public class PackageItem {
	public String duration, price, dayVolume, nightVolume, ussdCode, packageId, other;
	public int visibility;
}
