/*
 * Plain mutable holder for one ad entry: target package, display name, description and banner
 * image URL, with a readable toString.
 */
package com.talvetor.ads;

public class Ad {
    public String packageName;
    public String name;
    public String description;

    public String bannerUrl;

    @Override
    public String toString() {
        return "Ads{" +
                "pname='" + packageName + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", bannerUrl='" + bannerUrl + '\'' +
                '}';
    }
}
