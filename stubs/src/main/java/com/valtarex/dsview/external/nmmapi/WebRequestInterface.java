// Stands in for the host's API: web requests of an add-on (no member is used).
package com.valtarex.dsview.external.nmmapi;

public interface WebRequestInterface
{
}
