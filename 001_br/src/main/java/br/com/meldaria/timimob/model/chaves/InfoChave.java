package br.com.meldaria.timimob.model.chaves;

/**
 * Informações da chave entregue ao corretor: local onde ela está e descrição (número da chave).
 */
public class InfoChave
{
    private String local;

    private String descricao;

    public InfoChave(String local, String descricao)
    {
        this.local = local;
        this.descricao = descricao;
    }

    public String getLocal()
    {
        return local;
    }

    public void setLocal(String local)
    {
        this.local = local;
    }

    public String getDescricao()
    {
        return descricao;
    }

    public void setDescricao(String descricao)
    {
        this.descricao = descricao;
    }
}
