/*
 * Holds the logged-in supplier's lifnr, name and allowance as strings; each field stays null until
 * it is set.
 */
package com.solrodor.pmp.model.bean;

/**
 * 供应商用户bean类
 */
public class UserBean {
	private String lifnr;
	private String supplierName;
	private String allowance;

	public String getLifnr() {
		return lifnr;
	}

	public void setLifnr(String lifnr) {
		this.lifnr = lifnr;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getAllowance() {
		return allowance;
	}

	public void setAllowance(String allowance) {
		this.allowance = allowance;
	}
}
