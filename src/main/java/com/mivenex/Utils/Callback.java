package com.mivenex.Utils;

/** Callbacks handed to dialogs. */
public class Callback {
	public interface Alert {
		void execute(int arg);
	}
}
