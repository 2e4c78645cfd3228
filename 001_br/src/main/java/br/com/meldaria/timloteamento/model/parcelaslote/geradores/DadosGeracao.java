/*
 * Carries the inputs for generating a note: contract, model note number, note date, partner,
 * installment amounts keyed by due date, and entry rows.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.geradores;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class DadosGeracao {	
	
	public BigDecimal codContrato;	
	public BigDecimal nuNotaModelo;
	public Timestamp dtNota;
	public BigDecimal parcNota;
	public Map<Timestamp, BigDecimal> mapaParcelas;
	public List<Map<String, Object>> parcelasEntrada;
	
}
