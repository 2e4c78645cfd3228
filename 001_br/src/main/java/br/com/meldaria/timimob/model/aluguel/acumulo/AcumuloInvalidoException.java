/*
 * Checked exception carrying only a message, with no cause or extra state.
 */
package br.com.meldaria.timimob.model.aluguel.acumulo;

public class AcumuloInvalidoException extends Exception
{
  private static final long serialVersionUID = 1L;

  public AcumuloInvalidoException(String message)
  {
    super(message);
  }
}
