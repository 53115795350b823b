/*
 * Supplies Brazilian Portuguese text for JSP log and error messages as a fixed table that maps
 * each message key to a translated pattern. The table is a static two-column array built once when
 * the class loads. The single method hands that same array back to its LogMessageBundle caller. No
 * code here changes the table after class loading, so each call sees identical rows. Patterns
 * carry numbered placeholders such as {0} and {1} for arguments supplied when a message is
 * produced.
 */
package oracle.jsp.logger;

import oracle.j2ee.util.LogMessageBundle;

/**
 * The _pt_BR suffix follows the Java resource bundle naming pattern of base name, language and
 * country, so lookups that resolve bundles by that convention select this class for the pt_BR
 * locale. The class declares no members of its own for JspMessageID.
 */
public class JspMessageBundle_pt_BR extends LogMessageBundle 
    implements JspMessageID {

  private static final Object[][] CONTENTS =
  {
    {"J2EE JSP-00002", "ocorreu um erro JSP interno. Informações adicionais a seguir: {0}."},
    {"J2EE JSP-00070", "uma situação improvável, mas geralmente inofensiva, foi detectada. Informações adicionais a seguir: {0}."},
    {"J2EE JSP-00003", "não é possível processar o cache TLD pelo seguinte motivo: {0}."},
    {"J2EE JSP-00004", "Advertência JSP: "},
    {"J2EE JSP-00005", "não é possível enviar pelo seguinte erro na resposta. Código da resposta: {0} Mensagem de erro: {1}."},
    {"J2EE JSP-00006", "não é possível preparar ou acessar um objeto auxiliar: {0} {1}. "},
    {"J2EE JSP-00051", "não é possível gravar um objeto auxiliar durante a compila,ão da página: {0} {1}."},
    {"J2EE JSP-00007", "arquivo de recurso de mensagem, {0}, não encontrado no servidor para reportar mensagens de erro."},
    {"J2EE JSP-00008", "não é possível despachar página JSP: {0}."},
    {"J2EE JSP-00009", "não foi possível retornar o seguinte erro na resposta: {0}."},
    {"J2EE JSP-00010", "construindo o cache chamado {0}."},
    {"J2EE JSP-00031", "atualizando o cache chamado {0}."},
    {"J2EE JSP-00032", "procurando o recurso global em {0}."},
    {"J2EE JSP-00012", "obtendo recursos da aplicação."},
    {"J2EE JSP-00013", "a inicialização do cache TLD concluída."},
    {"J2EE JSP-00014", "o número de listeners em TLDs visíveis para esta aplicação é {0}"},
    {"J2EE JSP-00015", "iniciando a leitura do cache TLD persistente chamado {0}."},
    {"J2EE JSP-00016", "concluindo atualização do cache"},
    {"J2EE JSP-00017", "inserindo TLD em: {0}"},
    {"J2EE JSP-00018", "aplicando atualização ao TLD em: {0}"},
    {"J2EE JSP-00019", "concluindo o processamento do cache persistente de TLD"}, 
    {"J2EE JSP-00020", "gravando cache persistente de TLD no sistema de arquivos"},
    {"J2EE JSP-00021", "O URL para entrada é {0}."},
    {"J2EE JSP-00022", "carregando TLD externo com elemento de uri, {0}, do JAR {1}."},
    {"J2EE JSP-00023", "carregando TLD da aplicação com elemento uri, {0}, do local {1}."},
    {"J2EE JSP-00024", "carregando TLD acessível via nome, {0}, de {1}"},
    {"J2EE JSP-00025", "localizando listener, {0}, no TLD"},
    {"J2EE JSP-00011", "Localização da biblioteca de tags JSP inválida. {0} não existe ou não é um diretório."},
    {"J2EE JSP-00026", "falta o elemento de uri necessário no TLD externo: {0}"},
    {"J2EE JSP-00027", "não é possível efetuar parse do arquivo TLD: {0}"},
    {"J2EE JSP-00028", "elemento URI duplicado, {0}, no TLD, {1}, e TLD, {2}"},
    {"J2EE JSP-00029", "não é possível obter chave do cache: {0}"},
    {"J2EE JSP-00030", "não é possível obter os parâmetros JSP"},
    {"J2EE JSP-00033", "não é possível processar uma versão de TLD inválida ou não suportada: {0}"},
    {"J2EE JSP-00034", "carregando cachedConfigTable de cache persistente"},
    {"J2EE JSP-00036", "não é possível obter listeners de Biblioteca de Tags: {0}"},
    {"J2EE JSP-00037", "não é possível carregar a biblioteca de tags {0} especificada em web.xml"},
    {"J2EE JSP-00038", "erro ao preparar arquivo de dependência para arquivo de tag: "},
    {"J2EE JSP-00039", "arquivo de tag inválido: {0}. Deve terminar com .tag ou .tagx e iniciar com /WEB-INF/tags ou /META-INF/tags."},
    {"J2EE JSP-00068", "taglib uri inválido: {0}, a não ser que um não namespace do taglib tenha sido destinado em um documento JSP."},
    {"J2EE JSP-00040", "nome de tag duplicado: {0}.TLD é inválido "},
    {"J2EE JSP-00041", "{0} é um valor inválido para o modo principal."},
    {"J2EE JSP-00042", "{0} é um valor inválido para depuração."},
    {"J2EE JSP-00043", "{0} é um valor inválido para reutilização de tags."},
    {"J2EE JSP-00044", "erro ao chamar o seguinte método do ciclo de vida da tag JSP: {0}"},
    {"J2EE JSP-00045", "não é possível verificar a anotação para a tag {0}: {1}"},
    {"J2EE JSP-00046", "Não é possível carregar a classe {0} durante a varredura das tags JSP anotadas."},
    {"J2EE JSP-00047", "não é possível verificar a anotação {0}. Não é uma tag JSP."},
    {"J2EE JSP-00048", "a varredura da anotação está incompleta: {0}"},
    {"J2EE JSP-00035", "não é possível carregar a classe changeAwareClassLoader. As bibliotecas compartilhadas da aplicação da Web e a aplicação de fechamento não serão escaneadas para TLDs"},
    {"J2EE JSP-00049", "lendo arquivo implicit.tld em {0}"},
    {"J2EE JSP-00050", "O parâmetro {0} não é mais suportado no Oracle Containers para J2EE 11g. O parâmetro é ignorado."},
    {"J2EE JSP-00052", "Usando o URI do Provedor {0} que retornou do provedor personalizado para processamento das solicitações."},
    {"J2EE JSP-00053", "{0} é um valor inválido para o modo do servlet genérico."},
    {"J2EE JSP-00054", "Não é possível recuperar o objeto HttpApp por meio do ThreadState."},
    {"J2EE JSP-00055", "Definindo o parâmetro JSP:Config {0} = {1}"},
    {"J2EE JSP-00058", "erro ao tentar fazer parse de web.xml em {0}"},
    {"J2EE JSP-00056", "O web.xml em {0} é da versão 2.3 mas tem um elemento <jsp-config>. Ignorando o elemento <jsp-config>."},
    {"J2EE JSP-00057", "não é possível determinar a data da última modificação do arquivo no caminho, {0}."},

    {"J2EE JSP-00101", "Uso inconsistente do framework do DMS (agregação de estatísticas). O problema ocorreu na aplicação {0} para este uri: {1}. {2}"},
    {"J2EE JSP-00102", "Este DMSMetricController não tem um PhaseEventIntf auxiliar."},
    {"J2EE JSP-00103", "A hora de início, {0}, não deve ser posterior à hora de término, {1}."},
    {"J2EE JSP-00104", "Este DMSMetricController não foi iniciado."},
    {"J2EE JSP-00105", "Este DMSMetricController já foi iniciado."},
    {"J2EE JSP-00106", "Este DMSMetricController já foi iniciado. Interrompa-o ou aborte-o antes de redefini-lo."},
    {"J2EE JSP-00106", "Não é possível alterar o PhaseEvent quando a medição já tiver começado."},
    {"J2EE JSP-00107", "nulo não é um PhaseEventInft válido."},
    {"J2EE JSP-00108", " Não há informações disponíveis sobre o evento de fase."},
    {"J2EE JSP-00109", "Informações sobre o evento de fase a seguir:"},
    {"J2EE JSP-00110", "falta nesta solicitação o DMSMetricController obrigatório. dmsStart() não foi chamado neste solicitação, conforme necessário."},
    {"J2EE JSP-00111", "a estrutura do Oracle DMS não está disponível."},
    {"J2EE JSP-00059", "não é possível a injeção do recurso"},
    {"J2EE JSP-00060", "não é possível efetuar o parse do tld com a seguinte url: {0}. Detalhes do erro: {1}."},
    {"J2EE JSP-00061", "existe um erro JSP no arquivo {0} na linha {1}. O erro é: {2}, em {3}."},
    {"J2EE JSP-00062", "não é possível obter o documento TLD associado ao arquivo {0} na linha {1}. O erro é: {3}."},
    {"J2EE JSP-00063", "não é possível a leitura do arquivo jar chamado {0}."},
    {"J2EE JSP-00064", "não é possível obter o URL por causa de uma exceção do parse do XML no arquivo, {0} no elemento, {1}."},
    {"J2EE JSP-00065", "não é possível processar o arquivo em {0} devido a uma exceção de entrada-saída."},
    {"J2EE JSP-00066", "não é possível encontrar a classe chamada {0} no recurso {1}."},
    {"J2EE JSP-00067", "não é possível ler dados opcionais."},

    {"J2EE JSP-00300", "não é possível acessar osgi.syspath, {0}, embora ele exista."},
    {"J2EE JSP-00301", "não é possível extrair o campo do classpath local."},
    {"J2EE JSP-00302", "não é possível determinar o classpath do plug-in osgi."},
    {"J2EE JSP-00069", "O namespace, {0}, também conhecido como {1} substituirá o namespace {2}"},
    {"J2EE JSP-00071", "Ocorreu um erro durante o carregamento da biblioteca EL de terceiros especificada no parâmetro inicial do servlet do Oracle JSP {0}: {1}"},
    {"J2EE JSP-00072", "Não é possível processar a biblioteca EL de terceiros especificada no parâmetro inicial do servlet do Oracle JSP {0}: {1}"},
    {"J2EE JSP-00073", "Não foi possível procurar a API do auxiliar do JRF para consultar a otimização do Exalogic: {0}"},
    {"J2EE JSP-00072", "Não é possível processar a biblioteca EL de terceiros especificada no parâmetro inicial do servlet do Oracle JSP {0}: {1}"},
    {"J2EE JSP-00074", "Adicionando o nome jar {0} ao cache global com o tlds {1}"},
    {"J2EE JSP-00075", "Foi encontrado o nome jar {0} no cache global com o tlds {1}"},
    
  };

  /**
   * This is the only accessor for the table. It is protected, so only subclasses and classes in
   * the oracle.jsp.logger package can call it directly.
   */
  protected Object[][] getContents() {
    // Returns the static array itself, not a copy. Every caller therefore receives the same outer
    // array and the same row arrays, and any change written through the returned reference would
    // show up in all later lookups in the same class loader.
    return CONTENTS;
  }
}
