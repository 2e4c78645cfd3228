package br.com.meldaria.timimob.model.utils;

import java.io.Writer;

/**
 * Writer que acumula em memória o texto escrito (ex.: a pilha de uma exceção
 * impressa com printStackTrace), devolvido por toString().
 */
public class StackWriter extends Writer {

	private StringBuilder texto = new StringBuilder();

	@Override
	public void write(char[] cbuf, int off, int len) {
		texto.append(cbuf, off, len);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return texto.toString();
	}
}
