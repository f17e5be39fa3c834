/*
 * Stand-in for the Facebook SDK's GraphUser: the account data that a sign-in reports.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String email, String birthday, String gender) {
		properties.put("id", id);
		properties.put("email", email);
		properties.put("birthday", birthday);
		properties.put("gender", gender);
	}

	public String getId() {
		return (String) properties.get("id");
	}

	public String getBirthday() {
		return (String) properties.get("birthday");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
