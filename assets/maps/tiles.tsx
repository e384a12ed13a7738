<?xml version="1.0" encoding="UTF-8"?>
<tileset name="tiles" tilewidth="64" tileheight="64" tilecount="1" columns="1">
 <image source="tiles.png" width="64" height="64"/>
</tileset>
