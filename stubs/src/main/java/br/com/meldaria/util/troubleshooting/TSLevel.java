// Stand-in for the ERP host's troubleshooting level (not the real product).
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
	ERROR, WARN, INFO
}
