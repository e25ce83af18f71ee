/*
 * Builds a registry of optional plug-in components by creating a fixed list of classes through
 * reflection, skipping any that cannot be created. It then fans out lifecycle calls, input events
 * and extension calls to them in list order. Components that also implement SimpleController go
 * into a second list, and only that list receives input events. Input methods stop at the first
 * controller that reports handling an event, and CallExtension stops at the first component that
 * answers anything but "NOTPROCESSED".
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class ComponentManager {

	JNexusInterface m_parent;
	List<SimpleComponent> components;
	List<SimpleController> controllers;
	List<String> componentQueryList;
	
	private void Log (String message) {
		JNexusInterface.PrintDebug("ComponentManager: "+message);
	}
	
	public ComponentManager(JNexusInterface parent) {

		m_parent = parent;
		
		componentQueryList = new LinkedList<String>();
		components = new LinkedList<SimpleComponent>();
		controllers = new LinkedList<SimpleController>();

		componentQueryList.add("com.allatia.AdEngine");
		componentQueryList.add("com.allatia.AmazonGameCircle");
		componentQueryList.add("com.allatia.AmazonIapManager");
		componentQueryList.add("com.allatia.ApsalarManager");
		componentQueryList.add("com.allatia.DefaultController");
		componentQueryList.add("com.allatia.FacebookManager");
		componentQueryList.add("com.allatia.FlurryManager");
		componentQueryList.add("com.allatia.GoogleGameCenter");
		componentQueryList.add("com.allatia.GoogleIAPManager");
		componentQueryList.add("com.allatia.GooglePlusButton");
		componentQueryList.add("com.allatia.IMediaAdManager");
		componentQueryList.add("com.allatia.NotificationManager");
		componentQueryList.add("com.allatia.OuyaGamePad");
		componentQueryList.add("com.allatia.OuyaIAPManager");
		componentQueryList.add("com.allatia.Sensors");
		componentQueryList.add("com.allatia.UmengManager");

		// List order sets the dispatch order for every lifecycle, input and extension call.
		for (String className : componentQueryList) {
			tryAddComponent(className);
		}
	}
	
	protected void onCreate() {
		for (SimpleComponent c : components) {
			c.onCreate(m_parent);
		}
	}

	private void tryAddComponent(String className) {
		SimpleComponent comp = GetComponent(className);
		if(comp != null) {
			Log("loading "+className);
			components.add(comp);
			if(comp instanceof SimpleController)
				controllers.add((SimpleController)comp);
		} else {
			Log(className+" not loaded");
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T GetComponent(String className)	{
		try {
			// Each class needs a public no-argument constructor; a missing class or a failed
			// construction returns null. The cast to T is unchecked here, so a class that is not a
			// SimpleComponent fails in tryAddComponent, outside this try, and the exception leaves
			// the constructor.
			return (T) Class.forName(className).newInstance();
		} catch (Exception e) { }
		return null;
	}
	
	public boolean onGenericMotionEvent(MotionEvent ev) {
		boolean processedOnce = false;
		for (SimpleController c : controllers) {
			// After the first true, the || skips calling later controllers but the loop keeps
			// running; the key methods below break instead, with the same result.
			if(processedOnce || c.onGenericMotionEvent(ev))
				processedOnce = true;
		}
		return processedOnce;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		boolean processedOnce = false;
		for (SimpleController c : controllers) {
			if(processedOnce || c.onTouchEvent(ev))
				processedOnce = true;
		}
		return processedOnce;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processedOnce = false;
		for (SimpleController c : controllers) {
			if(processedOnce || c.onKeyDown(keyCode, event))
				processedOnce = true;
			if(processedOnce) break;
		}
		return processedOnce;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processedOnce = false;
		for (SimpleController c : controllers) {
			if(processedOnce || c.onKeyUp(keyCode, event))
				processedOnce = true;
			if(processedOnce) break;
		}
		return processedOnce;
	}

	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		boolean processedOnce = false;
		for (SimpleController c : controllers) {
			if(processedOnce || c.onGenericMotionEvent(ev))
				processedOnce = true;
			if(processedOnce) break;
		}
		return processedOnce;
	}

	protected void onPause() {
		for (SimpleComponent c : components) {
			c.onPause(m_parent);
		}
	}

	protected void onResume() {
		for (SimpleComponent c : components) {
			c.onResume(m_parent);
		}
	}
	
	public void onStart() {
		for (SimpleComponent c : components) {
			c.onStart(m_parent);
		}
	}

	public void onStop() {
		for (SimpleComponent c : components) {
			c.onStop(m_parent);
		}
	}

	protected void onDestroy() {
		for (SimpleComponent c : components) {
			c.onDestroy(m_parent);
		}
	}

	public String CallExtension(Object comp, String method, String value) {
		for (SimpleComponent c : components) {
			String result =	c.CallExtension(comp, method, value);
			// A null answer counts as handled and becomes "0", so the first component returning
			// null ends the search with "0".
			if(result == null || "NOTPROCESSED".compareTo(result) != 0) {
				if(result == null) result = "0";
				return result; 
			}
		}
		
		// When no component claims the method, the same marker goes back to the caller.
		return "NOTPROCESSED";
	}
}
