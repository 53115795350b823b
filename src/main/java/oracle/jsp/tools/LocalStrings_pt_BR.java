/*
 * Brazilian Portuguese message table for the ojspc tool, mapping the same keys as the other locale
 * tables to Portuguese text for option help, progress messages, warnings and errors.
 * ResourceBundle.getBundle chooses this class for the pt_BR locale by its name suffix.
 * ListResourceBundle turns the pairs returned by getContents into its lookup table the first time
 * any key is requested, and answers each later getString call from that table.
 */
package oracle.jsp.tools;

import java.util.ListResourceBundle;

/**
 * Bundle lookup depends on this exact class name and package. Keys missing here fall back to the
 * less specific bundles in the locale chain rather than failing immediately.
 */
public class LocalStrings_pt_BR extends ListResourceBundle
{
  /**
   * Hands back the static array itself, not a copy. The base class reads it once when building its
   * lookup, so later changes to the array are not seen and callers should leave it untouched.
   */
  public Object[][] getContents() {
    return contents;
  }
  /**
   * Each row pairs a key with its text. A null key or value raises NullPointerException when the
   * lookup is built, and a repeated key keeps the later row. A placeholder such as {0} takes one
   * argument: "jsp_translate" with 3 gives "3 arquivo(s) JSP convertido(s) com sucesso.". Rows
   * split over two source lines still form a single string. The extra spaces in
   * "adding_to_nested_container" are part of the value and appear exactly as written. No value
   * contains an apostrophe, which matters if the text goes through MessageFormat, where a single
   * quote begins a quoted section.
   */
  static final Object[][] contents = {
    {"javac_msg", "Compilando arquivo Java: {0}"},
    {"extend", "classe estendida"},
    {"file_io_err", "Erro de E/S para o arquivo {0}:"},
    {"readonly_file", "Erro: Permissões somente leitura encontradas em {0}"},
    {"options", "onde <opções> inclui: "},
    {"no_file", "Arquivo não encontrado: {0}"},
    {"app_root_undefined",
     "Quando arquivos jsp forem especificados no caminho absoluto, appRoot deverá ser especificada."},
    {"batchmask",
     "Extensões de nome de arquivo no arquivo do container de origem que devem ser tratadas como código-fonte."},
    {"bad_option", "Erro: Opção desconhecida: {0}"},
    {"dir_not_exist", "Erro: O diretório não existe: {0}"},
    {"deleteSource", "Omita os arquivos de código-fonte no container gerado."},
    {"option_error", "Erro ao processar opção:"},
    {"output", "nome do arquivo de container gerado, se diferente do arquivo de entrada."},
    {"error", "Erro:"},
    {"file_msg", "Traduzindo arquivo: {0} "},
    {"implement", "interface implementada"},
    {"encoding", "codificação dos arquivos-fonte"},
    {"approot", "caminho a ser pré-acrescentado a arquivos de aplicação em diretivas de inclusão"},
    {"package", "nome do pacote para página JSP gerada"},
    {"parse_error", "Erro de parse em {0}:"},
    {"bad_approot_notexist", "Raiz de aplicação inválida: {0} não existe!"},
    {"classpath", "classpath extra para javac"},
    {"version", "Número da Versão do Oracle JSP"},
    {"bad_approot_notdir", "Raiz de aplicação inválida: {0} não é um diretório!"},
    {"verbose", "ativar saída verbosa"},
    {"src_directory", "onde gerar arquivos-fonte Java"},
    {"context", "contexto de domínio da web para servlet publicado"},
    {"hotload", "carga dinâmica do texto estático contido na JSP para vm aurora"},
    {"directory", "onde colocar os binários gerados"},
    {"jsp_translate", "{0} arquivo(s) JSP convertido(s) com sucesso."},
    {"help", "Digite \"ojspc -help\" para obter as opções disponíveis"},
    {"nocompile", "não compilar o código-fonte Java gerado"},
    {"debug", "gerar informações sobre depuração de JSR-45 em classe ou arquivo separado"},
    {"bad_opt_list", "Lista de opções incompleta ou inválida"},
    {"bad_file", "Arquivo de entrada inválido \"{0}\": não é possível lê-lo ou ele não existe!"},
    {"invalid_file", "Erro: \"{0}\" é um arquivo para arquivamento inválido ou o arquivo não foi mapeado para uma Página do JavaServer em web.xml."},
    {"start_translation_batch", "Iniciando conversão em {0} arquivos..."},
    {"start_translation", "Iniciando tradução em {0}"},
    {"bad_compiler", "Erro: Compilador {0} especificado inválido."},
    {"reqTimeIntrospection", "ativar introspecção de tempo de resposta em beans e em objetos"},
    {"reduceTagCode", "reduzir tamanho de código gerado para tags personalizadas"},
    {"validateXML", "validar arquivos xml, como web.xml, orion-web.xml e TLDs."},
    {"container_detected", "Archive detectado; agora processando conteúdo de {0}..."},
    {"making_sandbox", "Configurando área temp..."},
    {"removing_sandbox", "Removendo área temp..."},
    {"expanding_container", "Expandindo archive em área temp..."},
    {"extracting_entry_from_container", "Expandindo {0}..."},
    {"invalid_container_args", "Erro: Não é possível usar -dir, -extend, -implement ou -srcDir ao processar um arquivo para arquivamento."},
    {"creating_container", "Criando {0} ..."},
    {"adding_to_container", "adicionando: {0}"},
    {"adding_to_nested_container", "adicionando:    {0}"},
    {"err_invoking", "Erro ao chamar: {0}"},
    {"no_web.xml", "Advertência: não há web.xml em {0}"},
    {"not_pre24", "Advertência: Não é possível determinar a versão de web.xml. Será utilizado o default 2.4 ou um valor mais alto"},
    {"err_web.xml", "Erro: Não é possível fazer parse de web.xml."},
    {"initClasspath_exception", "Advertência: Não é possível coletar Caminho de Classe em {0}"},
    {"file_overwritten", "Advertência: O arquivo {0} não será expandido. Será empacotado um novo arquivo com arquivos de classes geradas. "},
    {"err_application.xml", "Erro: Não é possível fazer parse de application.xml."},
    {"no_application.xml", "Advertência: nenhum application.xml em {0}"},
    {"extra_jsp_config", "Erro: mais de um elemento jsp-config em web.xml"},
    {"err_init_parms", "Erro: não pode efetuar parse em init-params para a configuração jsp em web.xml"},
    {"ignoreErrors", "Continuar processando mesmo que erros sejam encontrados, exceto em arquivos de descritor XML"},
    {"invalid_classpath", "Erro: {0} não é um classpath válido"},
    {"orion-application.xml_found", "Info: orion-application.xml encontrado em {0}"},
    {"err_orion-application.xml", "Erro: Não é possível fazer parse de orion-application.xml."},
    {"reading_orionWeb.xml", "Info: Lendo orion-web.xml em {0}"},
    {"err_orionWeb.xml", "Erro: Não é possível fazer parse de orion-web.xml em {0}."},
    {"output_for_two_files", "Erro: não é possível especificar um arquivo de saída para dois ou mais arquivos de entrada."}
  };
}
