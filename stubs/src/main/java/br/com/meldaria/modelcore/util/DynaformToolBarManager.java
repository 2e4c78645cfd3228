// Stand-in for the ERP host's screen toolbar (not the real product): which of the screen's buttons show.
package br.com.meldaria.modelcore.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynaformToolBarManager {
	private final Map<String, Boolean> buttons = new LinkedHashMap<String, Boolean>();

	private void set(String button, boolean use) {
		buttons.put(button, use);
	}

	/** The buttons the screen's helper turned on or off. */
	public Map<String, Boolean> getButtons() {
		return buttons;
	}

	public void setUseDBNavAddButton(boolean use) {
		set("DBNavAddButton", use);
	}

	public void setUseDBNavAttachmentButton(boolean use) {
		set("DBNavAttachmentButton", use);
	}

	public void setUseDBNavCancelButton(boolean use) {
		set("DBNavCancelButton", use);
	}

	public void setUseDBNavCopyButton(boolean use) {
		set("DBNavCopyButton", use);
	}

	public void setUseDBNavRemoveButton(boolean use) {
		set("DBNavRemoveButton", use);
	}

	public void setUseDBNavSaveButton(boolean use) {
		set("DBNavSaveButton", use);
	}

	public void setUseFormConfigger(boolean use) {
		set("FormConfigger", use);
	}

	public void setUseGridConfigger(boolean use) {
		set("GridConfigger", use);
	}

	public void setUseGridPrinter(boolean use) {
		set("GridPrinter", use);
	}

	public void setUsePersonalizedFilter(boolean use) {
		set("PersonalizedFilter", use);
	}
}
