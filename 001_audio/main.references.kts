// Lists every file directly under the references directory; ffprobe detects the format of each.
"*" {}
