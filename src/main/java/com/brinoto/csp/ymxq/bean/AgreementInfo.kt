package com.brinoto.csp.ymxq.bean

/**
 * The "data" of an AgreementResponse: an empty object, "data": {}.
 */
class AgreementInfo
