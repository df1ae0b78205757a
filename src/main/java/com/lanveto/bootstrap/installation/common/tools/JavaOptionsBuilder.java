/*
 * Collects JVM options in insertion order and drops repeats, with the first occurrence winning. It
 * renders them as an argument list with option markers. addOption decides what counts as a repeat:
 * the property name for -D options with a value, the flag itself for -Xmx and -Xms, and the whole
 * string otherwise. getOptions returns the internal list itself.
 */
package com.lanveto.bootstrap.installation.common.tools;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class JavaOptionsBuilder
{
  private final List<String> javaOptions = new LinkedList<>();
  private final Set<String> seenOptions = new HashSet<>();

  public void addOption(String optionString)
  {
    if(StringTools.isBlank(optionString))
    {
      return;
    }

    if(optionString.startsWith("-D") && optionString.contains("="))
    {
      // The key is the text before the first '=', so after -Dpath=a a later -Dpath=b is dropped
      // while -Dpathx=b is kept.
      String systemProperty = optionString.split("=")[0];
      if(!seenOptions.contains(systemProperty))
      {
        javaOptions.add(optionString);
      }
      seenOptions.add(systemProperty);
    }
    else if(optionString.startsWith("-Xmx"))
    {
      // A later heap maximum is dropped whatever its value: -Xmx1g then -Xmx2g keeps only -Xmx1g.
      if(!seenOptions.contains("-Xmx"))
      {
        javaOptions.add(optionString);
      }
      seenOptions.add("-Xmx");
    }
    else if(optionString.startsWith("-Xms"))
    {
      if(!seenOptions.contains("-Xms"))
      {
        javaOptions.add(optionString);
      }
      seenOptions.add("-Xms");
    }
    else
    {
      if(!seenOptions.contains(optionString))
      {
        javaOptions.add(optionString);
      }
    }
    // Every string is also recorded whole, so a -D option without '=' only matches an identical
    // later string.
    seenOptions.add(optionString);
  }

  public void addOptions(List<String> optionStrings)
  {
    if(CollectionTools.isNotEmpty(optionStrings))
    {
      for(String optionString : optionStrings)
      {
        addOption(optionString);
      }
    }
  }

  public List<String> getOptions()
  {
    return javaOptions;
  }

  /**
   * The first option is preceded by --JvmOptions and each later one by ++JvmOptions, and options
   * containing a space are wrapped in double quotes. For example, [-Xmx1g, -Dp=a b] gives
   * [--JvmOptions, -Xmx1g, ++JvmOptions, "-Dp=a b"]. No options give an empty list.
   */
  public List<String> toProcrunCommandList()
  {
    List<String> commandList = new LinkedList<>();
    boolean isFirstOption = true;
    for(String javaOption : javaOptions)
    {
      if(isFirstOption)
      {
        commandList.add("--JvmOptions");
        isFirstOption = false;
      }
      else
      {
        commandList.add("++JvmOptions");
      }

      if(javaOption.contains(" "))
      {
        commandList.add("\"" + javaOption + "\"");
      }
      else
      {
        commandList.add(javaOption);
      }
    }

    return commandList;
  }
}
