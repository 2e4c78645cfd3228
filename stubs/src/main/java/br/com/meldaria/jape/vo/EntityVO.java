// Stand-in for the ERP host's value-object marker type (not the real product).
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
