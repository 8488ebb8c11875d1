/*
 * Declares an empty class with no properties or methods.
 */
package com.alvavex.svenbenny.serviceplus.pojos

class CheckAccess
