package br.com.meldaria.timimob.model.services;

import br.com.meldaria.timimob.model.aluguel.Locacoes;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * The rentals' routines over the contracts of Locacoes: rotinas_locacao.sql adds the IGP-M index at 0,5% a month
 * (contracts readjusted by it), the detail types, city hall, model titles and development they need.
 */
public abstract class RotinasLocacao extends Locacoes {

	/** Loads rotinas_locacao.sql (after the contracts' rents are made, so that these keep their numbers). */
	static void rotinas() throws Exception {
		String text = new String(RotinasLocacao.class.getResourceAsStream("rotinas_locacao.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Comment lines are dropped. Statements are split only at a ";" that ends a line, so a ";"
		// inside a line stays in its statement, and empty pieces are skipped.
		sql(Arrays.stream(text.replaceAll("(?m)^--.*$", "").split(";\\s*\n")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new));
	}

	static Timestamp ts(LocalDate d) {
		// Midnight of the day, for comparing with the date columns.
		return Timestamp.valueOf(d.atStartOfDay());
	}

	static LocalDate data(Object ts) {
		return ((Timestamp) ts).toLocalDateTime().toLocalDate();
	}

	/** The readjustment factor of n months of the index at 0,5% a month, as a rate. */
	static double taxa(int meses) {
		// For 12 months, 1.005^12 - 1 ≈ 0.0617, a 6.17% readjustment.
		return Math.pow(1.005, meses) - 1;
	}
}
