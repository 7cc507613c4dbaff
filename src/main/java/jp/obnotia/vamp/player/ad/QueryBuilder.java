/*
 * Collects key/value pairs in a map created on the first add and renders them as key=value pairs
 * joined by &, with no encoding; pair order follows HashMap iteration.
 */
package jp.obnotia.vamp.player.ad;

import java.util.HashMap;
import java.util.Map;

public class QueryBuilder
{
  private HashMap<String, String> params = null;

  public QueryBuilder add(String key, String value)
  {
    if (params == null) {
      params = new HashMap<String, String>();
    }
    // A repeated key replaces its earlier value.
    params.put(key, value);

    return this;
  }

  /**
   * add multiple QueryPairs to QueryBuilder
   */
  public QueryBuilder addAll(HashMap<String, String> queryPairs)
  {
    if (params == null) {
      params = new HashMap<String, String>();
    }
    params.putAll(queryPairs);

    return this;
  }

  @Override
  public String toString()
  {
    // With nothing added the result is empty; add("a","1").add("b","2") gives a=1&b=2 or b=2&a=1.
    if (params != null && params.size() > 0) {
      StringBuffer query = new StringBuffer();
      int i = 0;
      for (Map.Entry<String, String> pair : params.entrySet()) {
        if (i > 0) {
          query.append("&");
        }
        query.append(pair.getKey());
        query.append("=");
        query.append(pair.getValue());
        i++;
      }
      return query.toString();
    }
    return "";
  }
}
