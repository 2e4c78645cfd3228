/*
 * Model error raised when an MFD cannot be removed, carrying the blocking installment rows as
 * column-to-value maps.
 */
package br.com.meldaria.timloteamento.model.mfd;

import br.com.meldaria.modelcore.MGEModelException;

import java.util.Collection;
import java.util.Map;

public class MFDRemoverException extends MGEModelException
{

	private Collection<Map<String, Object>> parcelas;

	public MFDRemoverException(String message, Collection<Map<String, Object>> parcelas)
	{
		super(message);
		this.parcelas = parcelas;
	}

	public Collection<Map<String, Object>> getParcelas()
	{
		return parcelas;
	}
}
