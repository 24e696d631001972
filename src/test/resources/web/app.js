console.log("wtfcode");
