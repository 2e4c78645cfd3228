/*
 * Task states: PARADA when built, EXECUTANDO on start, CANCELADA on stop.
 */
package br.com.meldaria.timloteamento.model.parcelaslote.reajuste;

public enum TaskStatus { PARADA, EXECUTANDO, CANCELADA };
