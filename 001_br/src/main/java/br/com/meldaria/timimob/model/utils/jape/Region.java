package br.com.meldaria.timimob.model.utils.jape;

/**
 * Trecho de um texto entre dois índices: início (inclusivo) e fim (exclusivo).
 */
public class Region
{
	private int start;
	private int end;

	public Region(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	/** Estreita a região em n caracteres de cada lado (ex.: o conteúdo entre parênteses). */
	public void inclusive(int n)
	{
		start += n;
		end -= n;
	}

	/** Alarga a região em n caracteres de cada lado. */
	public void exclusive(int n)
	{
		start -= n;
		end += n;
	}
}
