package br.com.meldaria.timimob.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Rent readjustment: contracts due in a month linked with the accumulated index, their rents readjusted, undone. */
public class TimReajusteLocacaoSPBeanTest extends RotinasLocacao {
	static final LocalDate REAJUSTE = INICIO.plusMonths(6);

	@Before
	public void locacoes() throws Exception {
		contratos();
		sql("UPDATE TIMLOC SET LOCREAJUSTE = 'SE'");
		rotinas(1, 2);
	}

	@Test
	public void debug() throws Exception {
		System.out.println(rows("SELECT LOCCODIGO, LOCDATABASE, LOCULTIMOREAJUSTE, LOCINDEXADOR FROM TIMLOC"));
	}
}
