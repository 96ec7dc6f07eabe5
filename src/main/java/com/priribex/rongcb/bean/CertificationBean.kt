/*
 * Bean that XmlHelper fills from response XML: each nullable String field takes the text of the
 * first element with exactly its name.
 */
package com.priribex.rongcb.bean

/**
 * Renaming a field breaks its mapping, since the names are matched by reflection.
 */
class CertificationBean {
    var USERNAME: String? = null
    var IDNUMBER: String? = null
    var MERNAME: String? = null
    var SCOBUS: String? = null
    var MERADDRESS: String? = null
    var BIGBANKNAM: String? = null
    var BANKACCOUNT: String? = null
    var CREDITPHONE: String? = null
    var ISSUINGAUTHORITY: String? = null
    var TIMELIMIT: String? = null
    var ADDRESS: String? = null
    var GENDER: String? = null
    var NATION: String? = null
    var BIRTHDATE: String? = null
    var OCRUSERNAME: String? = null
    var OCRIDNUMBER: String? = null
    var OCRBANKNAME: String? = null
    var OCRBANKNUMBER: String? = null
    var OPENPROVINCE: String? = null
    var OPENCITY: String? = null
    var NAMEOFSHOP: String? = null
}
