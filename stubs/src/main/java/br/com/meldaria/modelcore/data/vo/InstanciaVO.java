// Stand-in for the ERP host's instance value object (not the real product): an instance (entity) of the data
// dictionary, a row of TDDINS, with the root instance of its table as its parent.
package br.com.meldaria.modelcore.data.vo;

public class InstanciaVO {
	private final String nome;
	private final String nomeTabela;
	private final String descricao;
	private final InstanciaVO instanciaPai;

	public InstanciaVO(String nome, String nomeTabela, String descricao, InstanciaVO instanciaPai) {
		this.nome = nome;
		this.nomeTabela = nomeTabela;
		this.descricao = descricao;
		this.instanciaPai = instanciaPai;
	}

	public String getNome() {
		return nome;
	}

	public String getNomeTabela() {
		return nomeTabela;
	}

	public String getDescricao() {
		return descricao;
	}

	/** The root instance of the table, when this one is not it; else null. */
	public InstanciaVO getInstanciaPai() {
		return instanciaPai;
	}
}
