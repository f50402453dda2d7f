/*
 * Holds one contact entry, its id, display name, phone number and contact URL, set only by the
 * constructor, as there are no setters.
 */
package com.rensaza.contact;

public class ContactBean {
	private int id;
	private String name;
	private String phoneNumber;
	private String contactUrl;

	public ContactBean(int id, String name, String phoneNumber, String contactUrl) {
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.contactUrl = contactUrl;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getContactUrl() {
		return contactUrl;
	}
}
