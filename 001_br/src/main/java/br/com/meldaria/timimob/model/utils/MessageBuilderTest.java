/*
 * Prints sample messages built with MessageBuilder. Each block starts a fresh builder, sets a
 * format with %s placeholders, appends the arguments in placeholder order and prints build().
 */
package br.com.meldaria.timimob.model.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class MessageBuilderTest {
	
	/**
	 * Monta e imprime mensagens de exemplo com o MessageBuilder.
	 */
	public static void runTest() throws Exception {
		BigDecimal valor1 = new BigDecimal("123.23");
		BigDecimal valor2 = new BigDecimal("1234.34");
		// Uses the current time, so the printed date changes from run to run.
		Timestamp data1 = new Timestamp(System.currentTimeMillis());
		
		MessageBuilder builder = new MessageBuilder();
		
		builder.appendMsg("Valor total calculado (%s) é diferente do atual (%s)");
		// Both amounts use the default scale of 2, and they fill the two %s in the order they are
		// appended: 123.23 first, then 1234.34.
		builder.appendCurrency(valor1);
		builder.appendCurrency(valor2);
		System.out.println(builder.build());
		
		// A new builder is needed because build() never clears msg or args. Reusing the old one
		// would join the two formats and keep the old arguments.
		builder = new MessageBuilder();
		builder.appendMsg("Valor fechado calculado (%s) é diferente do atual (%s)");
		builder.appendCurrency(valor1);
		builder.appendCurrency(valor2);
		System.out.println(builder.build());
		
		builder = new MessageBuilder();
		builder.appendMsg("O campo %s não pode ter um valor maior que o campo %s.");
		// useEntity must run before appendFieldLabel, because the label lookup reads the stored
		// entity name.
		builder.useEntity("TimAcumulo");
		builder.appendFieldLabel("ACLVLRDESC");
		builder.appendFieldLabel("ACLVLRTOTAL");
		System.out.println(builder.build());
		
		builder = new MessageBuilder();
		builder.appendMsg("O campo %s deve ser maior ou igual a zero");
		builder.useEntity("TimAcumulo");
		builder.appendFieldLabel("ACLVLRFECHADO");
		System.out.println(builder.build());
		
		builder = new MessageBuilder();
		builder.appendMsg("A soma dos valores dos novos títulos deve ser igual ao valor do campo %s.");
		builder.useEntity("TimAcumulo");
		builder.appendFieldLabel("ACLVLRFECHADO");
		System.out.println(builder.build());
		
		builder = new MessageBuilder();
		builder.appendMsg("É obrigatório definir para uma ou mais das novas parcelas data de vencimento igual ou maior que \"%s\".");
		// The dd/MM/yyyy pattern keeps only the date part of data1 and drops the time.
		builder.appendData(data1);
		System.out.println(builder.build());
	}
	
}
