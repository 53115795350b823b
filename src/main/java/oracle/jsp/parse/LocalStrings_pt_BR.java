/*
 * Supplies the Brazilian Portuguese text for the error and status messages of the JSP parser. It
 * is a java.util.ListResourceBundle, so the standard ResourceBundle machinery finds it by the
 * _pt_BR suffix when a caller asks for the oracle.jsp.parse.LocalStrings base name with that
 * locale. The caller then fetches a message by its string key. The one static table of key and
 * message pairs is the only state, and getContents hands that table to ListResourceBundle. Keys
 * that are not in this table are resolved through the normal parent bundle chain, if such bundles
 * exist, so this class only has to hold translated entries.
 */
package oracle.jsp.parse;

import java.util.ListResourceBundle;

/**
 * Holds no instance state and adds no lookup logic of its own. Each instance serves the same
 * static table, so creating it through ResourceBundle.getBundle or directly gives the same
 * messages.
 */
public class LocalStrings_pt_BR extends ListResourceBundle
{
  /**
   * ListResourceBundle calls this to build its key lookup, so the result must be an array of
   * two-element rows. Each row holds a non-null String key first and its message object second.
   * The return type and the override tie this class to the ListResourceBundle contract rather than
   * to any parser code directly.
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array itself rather than a new copy, so every instance and every
    // call sees the same rows. Any change made to the array's contents through this reference
    // would be visible to every user of the table.
    return contents;
  }

  /**
   * Each inner row is a key followed by its Portuguese message. The keys are the stable
   * identifiers a caller passes to getString, so they must not be renamed or translated; only the
   * second element of each row is locale text. Markers such as {0} and {1} are positional argument
   * slots in java.text.MessageFormat pattern syntax, filled in the order they are numbered. For
   * example, bad_attr_value with the arguments "abc" and "buffer" would read "Valor inválido: abc
   * para o atributo: buffer". In that syntax a doubled single quote, as in ''buffer'', yields one
   * literal quote character. The table is package-private static final, so the array reference
   * cannot be replaced, but its rows stay writable.
   */
  static final Object[][] contents = new Object[][]
  {
      { "empty_expr", "A expressão não pode ser vazia" },
      { "no_attr", "Atributo não encontrado: {0}" },
      { "null_known_tag",
        "Erro interno: O comando createTagParser foi chamado com foundKnownTag == nulo, nome da tag: {0}" },

      { "no_inc_file_attr", "A diretiva \"incluir\" deve ter um atributo \"file\" válido." },

      { "bad_bean_prop", "{0} não é uma propriedade de {1}." },
      { "bean_not_in_scope", "Bean \"{0}\" não encontrado no escopo \"{1}\"" },
      { "need_expr_for_prop", "O tipo de propriedade não pode ser definido com uma constante; é necessário especificar uma expressão." },

      { "bad_text_in_plugin", "O texto não é esperado no corpo da tag <jsp:plugin>." },

      { "emit_ex", "Emitir exceção" },

      { "bad_eof_in_tag", "Fim de arquivo inesperado na tag básica." },
      { "not_found", "{0} não foi encontrado." },
      { "no_body", "A tag {0} deve ter um corpo; não pode terminar com \"/>\"" },
      { "no_direct_class", "Erro interno: ClassNotFound ao criar a diretiva, classe: {0}" },
      { "seen_bean", "A tag tentou definir o seguinte bean que já existe: {0}" },
      { "bad_prefix_posn", "Prefixo: {0} foi utilizado antes da diretiva de taglib. Utilize outro prefixo ou mova a diretiva de taglib para antes de outras referências a este prefixo." },
      { "no_convert_to_type", "Não é possível converter a seguinte constante para o tipo de propriedade: {0}" },
      { "bad_get_prop", "Tipo inválido para obter propriedade: não é possível obter propriedades multivalores utilizando getproperty." },
      { "no_quoted_val", "Um valor entre aspas era esperado, mas foi recebido este caractere: " },
      { "no_tag_parser", "Erro interno: InstantiationException ao criar parser de tag para: {0}" },
      { "no_direct_create", "Erro interno: InstantiationException ao criar handler de diretiva para: {0}" },
      { "encoding_mismatch", "Codificação inválida especificada: {0} era esperado, mas {1} foi recebido." },
      { "dup_encoding_in_file", "O atributo de codificação de página já foi especificado neste arquivo" },
      { "bad_reg_tagh", "Erro interno: Handlers de tag registrados DEVEM descender de JspParseTag ou de uma de suas subclasses: {0}" },
      {"bad_parse_call",
	 "Erro interno: Parse chamado para uma classe que não pode ter parse  - Texto de JspParse"}, 

      { "no_slash", "{0} deve ser encerrado com \"/>\" ou \"%>\", e não com \">\"" },
      { "bad_tag", "{0} não é uma tag registrada no namespace especificado." },
      { "page_tag_in_tagfile", "{0} não é válido em um arquivo de tag." }, 
      { "tagfile_tag_in_jsppage", "{0} só é válido em um arquivo de tag." },
      { "bad_jspattribute_jspbody", "{0} só pode aparecer dentro de uma ação padrão ou personalizada." }, 
      { "bad_jspattribute_body", "{0} não é um corpo aninhado válido." },
      { "bad_jspattribute_requesttime", "<jsp:attribute> inválido com o nome {0}: Somente o texto pode aparecer em um atributo de tempo sem solicitação." },
      { "bad_tag_after_jspbody_jspattribute", "{0} não é permitido após as tags <jsp:body> ou <jsp:attribute>." },
      { "bad_tag_after_jspbody", "Somente espaço em branco é permitido após {0} ." },
      { "jspbody_jspattribute_not_allowed","{0} não é uma tag válida aqui." },
      {
        "dynamic_attributes_not_implemented",
        "A tag a seguir especifica que aceita atributos dinâmicos, mas não implementa a interface solicitada: {0}."
      },            

      
      { "bad_attr", "Atributo inválido: {0}" },
      { "bad_class_cast", "Ocorreu um erro desconhecido ao carregar classe: {0}, JspParseTag.class.isInstance(obj) foi bem-sucedido, mas tag = (JspParseTag) obj cast falhou." },
      { "bad_direct_classcast", "Erro desconhecido ao carregar handler de diretiva: {0}, JspDirective.class.isInstance(obj) foi bem-sucedido, mas (JspDirective) obj cast falhou!" },
      { "bad_attr_value", "Valor inválido: {0} para o atributo: {1}" },
      { "bad_tagh_load", "Erro desconhecido ao carregar tagHandler {0}, JspParseTag.class.isInstance(obj) foi bem-sucedido, mas tag = (JspParseTag) obj cast falhou." },
      { "error_hdr", "Erro:" },
      { "no_type_class", "classe ou tipo deve ser especificado" },
      { "bad_param_attr", "O atributo de parâmetro não pode ser utilizado quando a propriedade é '*'" },
      { "emit_end_error", "Erro ao emitir o fim de {0}, {1}" },

      { "need_expr", "Expressão esperada" },

      { "bad_buffer_val", "Valor inválido para o atributo ''buffer'': {0}, esperando ''none'' ou um tamanho de buffer numérico em kilobytes com sufixo kb [Buffer de exemplo=\"8kb\"]" },

      { "tag_in_tag", "{0} não é permitido no corpo de uma tag de {1}." },

      { "bad_type", "Tipo inválido: esperando uma string, booleano ou número" },


      { "cannot_create_taglib", "Não é possível criar informações de taglibrary para o seguinte: {0}" },
      { "bad_bool_attr", "O valor do atributo deve ser verdadeiro ou falso: {0} = {1}" },
      { "missing_body", "esperando corpo da tag; tag não pode ser encerrada com '/>'" },
      { "cannot_register_taglib", "Não é possível registrar a seguinte diretiva de taglib global: {0}" },
      { "bad_direct_access", "Erro interno, IllegalAccessException ao criar handler de diretiva para: {0}" },
      { "cannot_include", "Não é possível incluir o arquivo: {0}, não há JspResourceProvider disponível." },

      { "no_bean_class", "Não é possível localizar classe para bean: {0} definido por tag com a classe: {1}" },
      { "jar_tld_not_found", "META-INF/taglib.tld não encontrado no arquivo jar" },
      { "bad_attr_val_type", "Valor inválido para o atributo: {0}" },
      { "bad_attr_list", "Erro na lista de atributos: {0}" },
      { "not_bean", "O item a seguir não é um bean definido: {0}." },
      { "bad_tagp_access", "Erro interno: IllegalAccessException ao criar parser de tag para: {0}" },
      { "true_flush", "Jsp 1.0 só suporta 'verdadeiro' para o atributo de descarga" },
      { "bad_text_in_plugin_param", "O texto não é esperado no corpo de parâmetros do plug-in" },

      { "undef_direct", "Diretiva não definida: {0}" },
      { "page_direct_in_tagfile", "A diretiva {0} não pode ser usada em um arquivo de tag" },
      { "tag_direct_in_jsppage", "A diretiva {0} só pode ser usada em arquivos de tag" },

      { "need_name_id", "Se nenhum atributo \"nome\" tiver sido especificado, a tag mãe deverá conter um atributo \"id\"" },

      { "bad_attr_name", "\"{0}\" não é um nome de atributo válido." },

      { "only_tagfile", "só pode transformar o tipo TAGFILE" },
      { "only_jsp_or_tagfile", "Somente os tipos JSPPAGE ou TAGFILE podem ser transformados." },

      { "bad_aflush_val", "Erro de diretiva de página: O atributo \"autoFlush\" não pode ser falso quando \"buffer\" for definido para \"none\"." },

      { "bad_char", "Caractere inválido: {0} no valor para {1}" },

      { "no_attr_value", "Valor não encontrado para o atributo necessário: {0}" },
      { "no_name", "O atributo \"name\" não foi encontrado" },
      { "bad_prefix_val", "Valor inválido para prefixo" },
      { "eof_in_Str", "Não esperando fim de linha no valor entre aspas." },

      { "invalid_tld_body_value", "Valor de conteúdo de corpo inválido {0} na tag {1} no arquivo TLD {2}" },
      { "invalid_bodycontent_value", "Valor de conteúdo do corpo inválido no arquivo de tags: {0}." },
      { "tagfile_dynamic_attrs_attribute_name", "o atributo dynamic-attribute de diretiva de tag é igual ao nome do atributo de diretiva de atributo: {0}." },
      { "tagfile_dynamic_attrs_var_name", "o atributo dynamic-attribute de diretiva de tag é igual ao atributo name-given ou de apelido de diretiva variável: {0}." },
      { "tagfile_var_namegiven_equals_attribute_name", "o atributo name-given de diretiva variável é igual ao nome do atributo de diretiva de atributo: {0}." },
      { "tagfile_namegiven_equals_alias", "o atributo name-given de diretiva variável é igual ao atributo de apelido de outra diretiva variável: {0}." },
      { "error_line_hdr", "{0} Linha # {1}, {2} " },

      { "bad_value_attr", "O atributo \"value\" não pode ser usado quando a propriedade for '*'" },
      { "bad_text_inside", "Não esperando texto dentro desta tag" },
      { "bad_direct", "Valor inválido para diretiva: {0}" },
      { "empty_value", "O valor a seguir não pode ser vazio: {0}. Um identificador Java válido deverá ser especificado." },
      { "bad_session_scope", "O escopo de sessão não poderá ser utilizado quando o atributo \"session\" de diretiva de página for falso." },
      { "need_attr", "Atributo {0} deve ser especificado" },
      { "both_class_bean", "Os atributos class e beanName não podem ser especificados ao mesmo tempo." },
      { "empty_attr_expr", "Expressão não pode ser vazia para o atributo: {0} " },
      { "invalid_eval_value", "Valor avaliado {0} inválido a partir da classe {1}." },

      { "bad_direct_class", "Erro interno; os handlers de Diretiva registrados DEVEM descender de JspDirective ou de uma de suas subclasses: {0}" },
      { "cannot_get_attr", "Erro ao obter o atributo na tag: {0}" },
      {"invalid_attr_value" , "Atributo inválido em {0} verificado pela classe {1}." },
      { "no_tag_end", "Tag sem terminação" },
      { "extra_etag", "Encontrada tag final {0} sem tag inicial correspondente." },
      { "emit_error", "Erro ao emitir: {0}, {1}" },

      { "bad_lang", "Idioma inválido especificado: o único valor válido é \"java\"" },

      { "both_param_value_attr", "Os atributos de parâmetro e valor não podem ser utilizados juntos." },
      { "missing_rtAngle", "esperando '>'" },

      { "bad_eof", "Fim de arquivo inesperado." },
      { "no_includef", "Arquivo de inclusão não encontrado: {0}" },
      { "include_unresolved", "Não foi possível resolver o arquivo de inclusão no contexto da aplicação web: {0}" },

      { "bad_id", "Identificador Java inválido para o atributo: {0}" },

      { "no_direct", "Erro interno; obteve par a/v de diretiva sem diretiva definida." },
      
      { "need_type", "O tipo deve ser especificado quando beanName for utilizado." },

      { "no_tag_class", "Erro interno: ClassNotFound ao criar parser de tag para {0}, classe: {1}" },

      { "excluded_tag_class", "Não é possível instanciar tag: {0} (classe: {1})  Verifique se a classe da tag está disponível e se a biblioteca de tags que contém a classe não foi excluída dessa aplicação." },

       { "bad_term", "Esperando '>' para encerrar tag final." },
       { "no_end_tag", "Esperando tag final: {0}" },

       { "no_direct_name", "Diretiva inválida: o nome da diretiva deve ser especificado" },

       { "seen_prefix", "Prefixo {0} já está sendo utilizado por uma diretiva de taglib anterior." },
       { "same_attr", "O atributo a seguir foi definido duas vezes: {0}" },      
       { "same_attr_dif_val", "O atributo a seguir foi definido duas vezes com valores diferentes: {0}" },
       { "duplicate_attr", "O atributo a seguir foi utilizado duas vezes na mesma diretiva: {0}" },

       { "validator_reports", "Relatórios do Validator {0}:\n" },

       { "invalid_tag_id", "Id de tag inválida: {0}" },
      { "cannot_Specify_var_and_varReader", 
	 "Os atributos Var e o VarReader não podem ser especificados em : " },
     { "NoScope_For_NullVarVarReader", 
	 "Não é possível definir o escopo quando os atributos var e varReader são nulos em: " },

      { "tagfile_attrVar_nameexists", 
         "O seguinte nome do Atributo ou Variável já existe: {0}" },
      { "tagfile_attr_name_not_exists", 
         "O atributo {0} não existe." },
      { "tagfile_attrVar_notrequired", 
         "O atributo {0} deve ser um atributo obrigatório para ser utilizado em uma diretiva de variável de arquivo de tags." },

      { "invalid_jsp21_attrdirective_deferredValue", "Atributo \"deferredValue\" inválido, para a diretiva de atributo com o nome \" {0} \" quando a versão tld não for 2.1"},
      { "invalid_jsp21_attrdirective_deferredMethod", "Atributo \"deferredMethod\" inválido, para a diretiva de atributo com o nome \" {0} \" quando a versão tld não for 2.1"},
      { "invalid_jsp21_attrdirective_deferredValueType", "Atributo \"deferredValueType\" inválido, para a diretiva de atributo com o nome \" {0} \" quando a versão tld não for 2.1"},
      { "invalid_jsp21_attrdirective_methodSignature", "Atributo \"deferredMethodSignature\" inválido, para a diretiva de atributo com o nome \" {0} \" quando a versão tld não for 2.1"},
     
      { "deferredValueType_without_deferredValue", "DeferredValueType especificado quando deferredValue não foi definido como \"true\" para a diretiva de atributo com o nome : \"{0}\"" }, 
      { "type_with_deferredSyntax", "Quando deferredSyntax estiver ativado, o atributo \"type\" não deve ser especificado para a diretiva de atributo com o nome : \"{0}\"" },
      { "deferredMethodSignature_without_deferredMethod","DeferredMethodSignature especificado quando deferredMethod não foi definido como true para a diretiva de atributo com o nome : \"{0}\""},
      { "deferredValue_or_deferredMethod", "Somente deferredMethod ou deferredValue pode ser especificado como \"true\" , verifique a diretiva de atributo com o nome :\"{0}\""}, 

      { "invalid_jsp21_tagdirective_deferredSyntaxAllowedAsLiteral", "O Atributo de Diretiva de Tag deferredSyntaxAllowedInLiteral não é permitido quando a versão tld não for 2.1 : {0}"},

           {"fragment_with_typevalue" , "o tipo não deve ser especificado para atributos de fragmentos, se o atributo de fragmento for especificado; o tipo fixo é usado como javax.servlet.jsp.tagext.JspFragment"},
           {"fragment_with_rtexprvalue", "rtexprvalue não deve ser especificado para atributos de fragmentos. "},

           {"cannot_specify_both_name", "não é possível especificar tanto name-given quanto name-from-attribute"},
           {"specify_alias_with_nameFromAttribute", "o apelido só pode ser especificado com name-from-attribute e vice-versa "},
           {"specify_atleast_one_name", "O atributo name-given ou name-from-attribute deve ser especificado"},

           {"fill_out_id_map", "Origem: {0} Tag: {1} Linha: {2} Coluna: {3} "},

           {"unknown", "desconhecido"},
           {"line_num", "linha #:"},
           {"col_num", "coluna #:"},


           {"non_text_not_allowed","Considere a possibilidade de usar CDATA. O nó filho XML sem texto não é permitido em "},
           {"bad_elignored_val", "Valor isELIgnored inválido \"{0}\""},
           {"jsp_root_in_non_xml","A tag <jsp:root> foi encontrada no arquivo JSP de estilo não XML {0} " },
           {"jsp_root_in_non_xml_1","A tag {0} foi encontrada em arquivo JSP de estilo não XML." }, 
           {"mixed_el_no_prop","Somente a expressão simples EL é suportada sem um editor de propriedades com classes de outros tipos que não String, Objeto e Boxer " },
           {"no_scripting","elementos de script não são permitidos aqui " },
           {"simple_not_jsp", "A SimpleTag {0} não deve conter conteúdo de corpo JSP" },
           {"tld_in_jar", "ao ler TLD {0} no jar {1}" },
           {"tld_in_dir", "ao ler TLD {0}" },

           {"duplicate_tags","O nome da tag {0} usada para um elemento anterior no descritor da biblioteca : {1}" },
           {"duplicate_functions","O nome da função {0} usada para uma função anterior no descritor da biblioteca : {1}" },
           {"duplicate_tagfile_defs","O nome do arquivo de tag {0} usado para um elemento anterior no descritor da biblioteca de tags :  {1}" },

          {"el_in_nonrtexpr","Idioma de Expressão não suportado no atributo {0} durante a compilação" },
          {"expr_in_nonrtexpr","O atributo {0} não aceita expressões de runtime " },
          {"incomplete_el_expr","Chave incompatível ou expressão EL incompleta iniciando na coluna {0} na linha {1}" }, 
          {"jsp_root_invalid_attr","Atributo inválido {0} no elemento <jsp:root> " },
          {"invalid_jsp_version","Número de versão jsp inválido: {0} " },
          {"doctype_attr_missing","{0} fornecido sem {1}" },
          {"invalid_omit_decl_value","{0} é um valor inválido para o atributo omit-xml-declaration" },

          {"xml_config_encoding_mismatch","Codificação incompatível: nomes de prólogo XML com codificação diferente de um elemento <page-encoding> com um padrão de URL correspondente a este arquivo"},
          {"xml_page_encoding_mismatch","Codificação incompatível: nomes de prólogo XML com codificação diferente do atributo pageEncoding de diretivas de página"},
          {"config_page_encoding_mismatch","Codificação incompatível: um elemento <page-encoding> cujo padrão de URL corresponde a este arquivo nomeia uma codificação diferente do atributo pageEncoding de diretivas de página"},
          {"BOM_config_encoding_mismatch", "Codificação incompatível: um elemento <page-encoding> cujo padrão de URL corresponde a este arquivo nomeia uma codificação {0} diferente da codificação de marca de ordem do byte {1} do arquivo"},
          {"BOM_page_encoding_mismatch", "Codificação incompatível: Um atributo pageEncoding de uma codificação {0} dos nomes da diretiva da página que é diferente da codificação {1} da marca de ordem do byte do arquivo"},

          {"slash_needed","{0} deve começar com uma \"/\""},
          {"invalid_tld_namespace","\"{0}\" não é um namespace de TLD registrado."},
          {"invalid_taglib_loc","Localização da biblioteca de tags jsp é inválida: {0} não existe ou não é um diretório"},
          {"invalid_tagfile_loc", "Diretório de arquivo de tags {0} inexistente" },
          {"invalid_func_signature","A função {0} contém uma assinatura inválida {1},  parênteses compatíveis são necessários no arquivo TLD {2}"},

          {"tld_element_unsupported", "{0} não são suportados na versão da biblioteca de tags {1}, mas foram encontrados no arquivo TLD {2}"},
          {"invalid_tag_variable_scope", "\"{0}\" não é um escopo de variável de tag válido. Escopos válidos: AT_BEGIN, NESTED, AT_END."},

        {"propertyEditor_setup_failure","Não é possível criar classe propertyEditor para o atributo: {0}: {1}"},
        {"no_convert_to_class", "Não é possível converter a string {0} para a classe {1} para o atributo {2} : {3}"},
	{"file_not_found", "O arquivo {0} não foi encontrado"},
	{"null_tagfilecompiler", "O Compilador de Arquivos de Tag é nulo e a instância ainda não foi iniciada"},
	{"tagfile_not_found", "O arquivo de tags especificado {0} não foi encontrado"},
	{"bad_tagdir", "Foi especificado um valor de diretório de tags \"{0}\" inválido. O valor do diretório de tags deve começar com /WEB-INF/tags/"},
	{"nonexistent_tagdir", "A localização do diretório de tags \"{0}\" é inválida. A localização especificada não existe ou não é um diretório"},
	{"bad_tagfileinfo", "Erro interno: não há informações sobre o arquivo de tags para {0}"},
        {"prefix_lookup_failure", "Erro interno: Informações da Biblioteca de Tags relativas a {0} não encontradas."},
        {"illegal_request_time_value", "Valor inválido ({1}) para a diretiva {0}. Valores de atributo de tempo de solicitação não são permitidos em diretivas."},
        {"bad_tagfile_extension", "Extensão de arquivo de tags inválida para {0}. Apenas as extensões .tag ou .tagx são permitidas para um arquivo de tags."},

	{"jsp_root_not_top", "O elemento-raiz no namespace jsp não é o elemento de nível mais alto. Mova o elemento-raiz  para o alto da página ou remove {0} da página"},
	{"jsp_tag_not_allowed_here", "O uso do prefixo de namespace JSP para tags desconhecidas não é permitido. {0} é uma tag desconhecida ou uma tag jsp não permitida neste contexto. Altere o prefixo ou mova a tag para um lugar adequado, como um arquivo de tags. "},
	{"empty_tagfile", "Valor não encontrado para o arquivo de tags. Especifique um caminho de arquivo de tags válido."},
	{"func_bad_prefix_no_default_ns", "A função {0} tem um prefixo inválido ou usa o namespace default que não foi definido. Corrija o prefixo ou, no caso de um documento jsp, coloque a função dentro de uma tag que defina o namespace da biblioteca de tags"},
	{"unknown_function", "A função {0} não está declarada na biblioteca de tags associada a {1}. Declare a função no descritor da biblioteca de tags correspondente ou use o prefixo associado à biblioteca de tags que declara esta função. "},

	{"both_uri_taglib_present", "Os atributos uri e tagdir não podem ser especificados em uma diretiva de taglib."},
	{"disallow_page_encoding_in_xml", "O arquivo de tags {0} tem o atributo pageEncoding. O atributo pageEncoding não pode ser usado em arquivos de tags na sintaxe XML."},
	{"tld_in_webinf_lib_or_classes", "Encontrado o descritor da biblioteca de tags {0}. Descritores de biblioteca de tags não são permitidos em WEB-INF/lib ou em WEB-INF/classes com o nível de cache tld \"padrão\" ou \"desativado\". Mova tld ou defina jsp-cache-tlds como \"ativado\" e reimplante a aplicação."},
	{"reserved_prefix_jsp", "Encontrado prefixo reservado {0}. \"jsp\" não pode ser usado como prefixo taglibrary. Use outro prefixo para sua biblioteca de tags.  "},
	{"duplicate_taglib_uri", "Entradas duplicadas encontradas para taglib-uri \"{0}\". Certifique-se de que apenas uma entrada seja especificada por taglib-uri em web.xml."},
	{"empty_validator_class", "A classe do nome validador para taglib com uri: {0} está vazia"},
	{"missing_validator_class", "Não é possível carregar a classe de validador {0}"},
	{"creating_validator_class", "Erro ao criar a classe do validador {0}"},

	{"extra_elem_implicitTld", "Elemento extra {0} não encontrado no implicit.tld em {1}. Os elementos válidos são tld-version e short-name."},
	{"jsp_version_implicitTld", "A versão JSP é menor que a 2.0 no implicit.tld em {0}"},
	{"missing_jsp_version", "Atributo do número da versão do jsp obrigatório não encontrado no elemento {0}"},
	{"missing_tld_element", "Elemento tld obrigatório {0} não encontrado no arquivo {1}"},
	{"invalid_tld_element_value", "Valor {0} inválido para o elemento {1} no arquivo TLD {2}"},
	{"invalid_tld_element", "O elemento {0} no {1} {2} no arquivo TLD {3} é inválido : {4}"},

        { "tld_class_error", "Não é possível instanciar {0} em {1} no arquivo TLD {2}" },
        { "tld_class_not_found", "Não é possível localizar a classe {0} em {1} no arquivo TLD {2} " },

	{"invalid_tagfile_path_null", "O valor do caminho fornecido é uma string nula ou vazia"},
	{"invalid_tagfile_path_extension", "O caminho {0} deve terminar com .tag ou .tagx"},
	{"invalid_tagfile_path_start", "O caminho {0} deve iniciar com /META-INF/tags ou /WEB-INF/tags"},

	{"invalid_taglib_use", "Tentativa de usar a biblioteca de tags inválida "},
	{"invalid_function_use", "Tentativa de usar a função inválida : {0} "},
	{"error_parsing_custom_tag", "Erros ao efetuar parse da tag:"},

        {"deferred_syntax_template_text", "Sintaxe adiada encontrada {0} no texto do modelo. Se concebido como literal, efetue escape ou defina a sintaxe deferredSyntaxAllowedAsLiteral"},
        {"InternalError", "Erro Interno Inesperado durante {0}"},

       
        {"text_only", "Texto não estático encontrando na tag de fallback"},
        {"self_ref_error_page", "A Página \"{0}\" não pode fazer referência a ela mesma como uma página de erro."},

        {"deferred_in_nondeferred_attr_val", "Sintaxe adiada encontrada em {0}, mas o atributo não foi declarado para aceitar os valores adiados"},

        {"mixing_el_types", "Sintaxe de valor adiada encontrada #{..} e a sintaxe de EL do tempo de solicitação ${..} no valor do atributo.  Use um ou o outro, não ambos."},

        {"method_sig_bad_return", "Assinatura de método inválida {0}.  Não é possível determinar o tipo de retorno."},
        {"method_sig_bad_parens", "Assinatura de método inválida {0}. Parênteses não encontrados ou não ordenados."},
        {"method_sig_bad_arg", "Assinatura de método inválida {0}. Não é possível carregar a classe {1} "},

        {"deferred_method_cannot_load", "Não é possível carregar o tipo {0} na assinatura de método {1} "},
        {"deferred_method_cannot_convert", "Não é possível usar \"{0}\" para definir o método adiado no atributo {1}. O valor não pode ser convertido para o tipo de retorno {2} "},
        {"primitive_tag_file_attribute_type", "Tipo inválido, {0} para o atributo {1}. Primitivas não permitidas como os tipos de atributo do arquivo de tag"},

        { "duplicate_name_from_attribute", "duas diretivas de variáveis tem o mesmo name-from-attribute" },
        
        {"no_string_with_void_return", "O valor literal de uma String, {0}, foi fornecido para o atributo {1}, que tem um método adiado associado com assinatura nula"}

 
   };
  // end of msgs
}
