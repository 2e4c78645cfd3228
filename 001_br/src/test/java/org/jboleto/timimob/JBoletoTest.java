/*
 * Builds CCB slips with the ccb helper and passes them to the JBoleto constructor, which writes
 * the barcode and the digitable line into the same bean. The tests then compare those fields digit
 * by digit.
 */
package org.jboleto.timimob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

/** The module's boleto library: barcode and digitable line of a CCB (320) slip by the FEBRABAN rules. */
public class JBoletoTest {

	/**
	 * The due date is read as yyyy-MM-dd at midnight, and the value as exact BigDecimal text.
	 */
	static JBoletoBean ccb(String agencia, String conta, String nossoNumero, String vencimento, String valor) {
		JBoletoBean bean = new JBoletoBean();
		bean.setAgencia(agencia);
		bean.setContaCorrente(conta);
		bean.setNossoNumero(nossoNumero);
		bean.setDataVencimento(Timestamp.valueOf(vencimento + " 00:00:00"));
		bean.setValorBoleto(new BigDecimal(valor));
		return bean;
	}

	@Test
	public void ccbBarcodeAndDigitableLine() {
		JBoletoBean bean = ccb("001", "000012345", "0000001", "2025-03-10", "1500.00");
		// The constructed object is discarded; the test reads what it wrote into bean.
		new JBoleto(bean, JBoleto.CCB);

		// bank, currency, DV (mod 11 = 1), factor 1016, value, free field: agency, account, nosso número, 00000, 2
		assertEquals("320" + "9" + "1" + "1016" + "0000150000" + "001" + "000012345" + "0000001" + "00000" + "2", bean.getCodigoBarras());
		// fields checked by mod 10 (1, 9, 4), the barcode's DV, factor and value
		assertEquals("32090.01001  00123.450009  00010.000024  1 10160000150000", bean.getLinhaDigitavel());
		// The digitable line holds 47 digits once the dots and spaces are removed.
		assertEquals(47, bean.getLinhaDigitavel().replaceAll("\\D", "").length());
	}

	@Test
	public void dueDateFactorRestartsAt1000AfterFebruary2025() {
		JBoletoBean before = ccb("001", "000012345", "0000007", "2025-02-21", "10.00");
		JBoletoBean after = ccb("001", "000012345", "0000007", "2025-02-22", "10.00");
		new JBoleto(before, JBoleto.CCB);
		new JBoleto(after, JBoleto.CCB);

		// Characters 5 to 8 are the due-date factor, after the bank (3), currency (1) and DV (1).
		// It is 9999 on 2025-02-21 and 1000 one day later.
		assertEquals("9999", before.getCodigoBarras().substring(5, 9));
		assertEquals("1000", after.getCodigoBarras().substring(5, 9));
	}

	@Test
	public void ccbRefusesFieldsOfTheWrongWidth() {
		try {
			// A four-character agency is rejected by the constructor with a RuntimeException whose
			// message gives the length.
			new JBoleto(ccb("0001", "000012345", "0000001", "2025-03-10", "1.00"), JBoleto.CCB);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"Agência\" com tamanho (4) maior"));
		}
	}
}
