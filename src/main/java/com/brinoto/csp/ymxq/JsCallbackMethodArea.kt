package com.brinoto.csp.ymxq

/**
 * The object the page sees as window.Android (SwebManager.Web.configjsInterfaceName). No page call
 * is named anywhere yet, so it offers none.
 */
class JsCallbackMethodArea
