package br.com.meldaria.timimob.model.utils.edi;

import java.math.BigDecimal;

/**
 * Interface para ser implementada pelas classes auxiliares caso seja necessario
 * gerenciar os eventos de manipulacao de SQL DINAMICO no processo de montagem
 * do EDI.
 */
public interface EventResultSetBeforeSelectRow {

  /**
   * Este m&eacute;todo dever&aacute; ser implementado
   * e ser&aacute; chamado ao inicio do processamento
   * de cada registro no result set da consulta gerada
   * no extrator de dados do web service de gera&ccedil;&atilde;o
   * de EDI
   */
  public void visitRow(BigDecimal codRem) throws Exception;

}
